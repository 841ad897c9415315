/*
 * Parses HLS playlist text into an ordered list of entries plus playlist-wide fields. load(url)
 * fetches the text and hands it to load(url, text), which walks the lines once. Tag lines fill a
 * pending attribute map, and each URI line becomes a SegmentInfo that takes over that map. A
 * master playlist yields variant streams, which getHighestResolution chooses between. A media
 * playlist yields segments, and its ENDLIST and MEDIA-SEQUENCE values drive isLive. The first
 * EXT-X-KEY sets the shared encryption fields, and a later differing key stops segments from being
 * added.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.valretro.common.util.HttpUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class M3U8Info implements Serializable {
    /**
     * One entry per URI line: attributes holds the "Duration" from EXTINF and the upper-cased
     * STREAM-INF keys seen since the previous URI; localFile is transient, so Java serialization
     * leaves it out.
     */
    public static class SegmentInfo implements Serializable {
        public Map<String, String> attributes = new HashMap<>();
        public String                 url;
        public transient File          localFile;

        /**
         * Truncates toward zero, so "9.97" gives 9; a missing duration gives 0, and a non-numeric
         * one throws NumberFormatException.
         */
        public int getDuration() {
            String duration = attributes.get("Duration");
            if (StringUtil.isEmpty(duration)) return 0;
            return (int)Double.parseDouble(duration);
        }

        /**
         * Set only by STREAM-INF lines, e.g. "1280x720"; media segments return null.
         */
        public String getResolution() {
            return attributes.get("RESOLUTION");
        }
    }

    private static final String TAG = M3U8Info.class.getSimpleName();

    /**
     * Kept in playlist order; holds variant streams when isMaster is true, otherwise media
     * segments.
     */
    public List<SegmentInfo> fileInfos;
    public boolean                 isMaster;
    public boolean                 isEncrypted;
    public String                  encryptedURI;
    public String                  encryptedMETHOD;
    public String                  encryptedIV;
    /**
     * Stored as the trimmed text after the colon, because isLive compares it with the string "0".
     */
    public String                  EXT_X_MEDIA_SEQUENCE;
    public long                    EXT_X_TARGETDURATION = 0;
    public boolean                 EXT_X_ENDLIST        = false;

    public M3U8Info() {
        isMaster = false;
        isEncrypted = false;
        fileInfos = new LinkedList<>();
    }
    /**
     * Starts from the first entry and keeps the first parsed width, then replaces it only with a
     * strictly wider one; e.g. 640x360, 1280x720, 1280x720 picks the second entry. Entries without
     * a two-part RESOLUTION are skipped; a width that fails to parse falls back to the last entry,
     * and an empty list makes both get calls throw IndexOutOfBoundsException.
     */
    @JSONField(serialize=false)
    public SegmentInfo getHighestResolution() {

        try {
            SegmentInfo max        = fileInfos.get(0);
            int         maxSize    = 0;
            for (SegmentInfo sub : fileInfos) {
                String resolution = sub.getResolution();
                if (StringUtil.isEmpty(resolution)) continue;
                //RESOLUTION=<width>x<height>
                String[] arr = resolution.split("x");
                if (arr.length != 2) continue;
                int width = Integer.parseInt(arr[0]);
                // The maxSize > 0 test lets the first parsed entry win even when its width is 0.
                if ((maxSize > 0) && (width <= maxSize)) continue;
                max = sub;
                maxSize = width;
            }
            Log.d(TAG, "自动选择最高分辨率:" + max.url + ", 宽度为" + maxSize + "P");
            return max;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInfos.get(fileInfos.size() - 1);
    }
    /**
     * 是否是直播源
     */
    @JSONField(serialize=false)
    public boolean isLive() {
        // Live only with no EXT-X-ENDLIST and a sequence other than the exact string "0"; e.g.
        // "1532" gives true, while "00" also counts as live.
        if (!EXT_X_ENDLIST) {
            if (!StringUtil.isEmpty(EXT_X_MEDIA_SEQUENCE)
                    && !EXT_X_MEDIA_SEQUENCE.equals("0")
                    ) {
                return true;
            }
        }
        return false;
    }
    /**
     * 加载m3u8文本
     */
    @JSONField(serialize=false)
    public void load(String url) throws IOException {
        // Relative URIs are resolved against the URL reported in the response, not against the
        // argument.
        HttpUtil.Response doc = HttpUtil.get(url, null);
        Log.d("aa", doc.body);
        load(doc.url, doc.body);
    }
    /**
     * 加载m3u8文本
     */
    @JSONField(serialize=false)
    public void load(String url, String strM3U8) {
        // Appends to fileInfos and overwrites fields without resetting them, so a second call adds
        // to the first call's results.
        int equalsIndex;
        boolean blockEncrypted;
        Map<String, String> subInfo;
        subInfo = new HashMap<>();
        // set once a key differing from the first one is seen; later segments are skipped
        blockEncrypted = false;

        // The MAX_VALUE limit keeps trailing empty strings, which the isEmpty check then skips;
        // trim also strips the "\r" of CRLF lines.
        String[] lines = strM3U8.split("\n", Integer.MAX_VALUE);
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i].trim();
            if (StringUtil.isEmpty(text)) continue;

            if (text.startsWith("#")) {
                //#EXT-X-TARGETDURATION
                if (text.toUpperCase().startsWith("#EXT-X-TARGETDURATION")) {
                    // Parses the part after the first colon, e.g. "#EXT-X-TARGETDURATION:10" gives
                    // 10; a value such as "10.0" throws NumberFormatException out of load.
                    EXT_X_TARGETDURATION = Long.parseLong(text.split(":")[1]);
                }
                //#EXT-X-MEDIA-SEQUENCE
                if (text.toUpperCase().startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    EXT_X_MEDIA_SEQUENCE = text.split(":")[1].trim();
                }
                //#EXTINF
                if (text.toUpperCase().startsWith("#EXTINF")) {
                    // "#EXTINF:9.97,title" stores "9.97" in the pending map for the next URI line.
                    subInfo.put("Duration", text.split(":")[1].split(",")[0]);
                }
                //#EXT-X-ENDLIST
                if (text.toUpperCase().startsWith("#EXT-X-ENDLIST")) {
                    EXT_X_ENDLIST = true;
                }
                //#EXT-X-STREAM-INF
                if (text.toUpperCase().startsWith("#EXT-X-STREAM-INF")) {
                    isMaster = true;
                    String strText = text.replace("#EXT-X-STREAM-INF:", "");
                    strText = strText.replace("\"", "");
                    strText = strText.trim();
                    // Quotes are removed before splitting, so
                    // "BANDWIDTH=800000,RESOLUTION=640x360" gives BANDWIDTH and RESOLUTION; pieces
                    // without '=' are ignored.
                    String[] list = strText.split(",");

                    for (String strSub : list) {
                        equalsIndex = strSub.indexOf("=");

                        if (equalsIndex >= 0) {
                            String strKey   = strSub.substring(0, equalsIndex).trim().toUpperCase();
                            String strValue = strSub.substring(equalsIndex + 1).trim();
                            subInfo.put(strKey, strValue);
                        }
                    }
                }
                //#EXT-X-KEY
                if (text.toUpperCase().startsWith("#EXT-X-KEY")) {
                    String strText = text.replace("#EXT-X-KEY:", "");
                    strText = strText.replace("\"","");
                    strText = strText.trim();

                    String[] list = strText.split(",");
                    String strEncryptedMETHOD      = null;
                    String strEncryptedURI         = null;
                    String strEncryptedIV         = null;

                    for (String strSub : list) {
                        equalsIndex = strSub.indexOf("=");
                        if (equalsIndex >= 0) {
                            String strTmpKey   = strSub.substring(0, equalsIndex).trim().toUpperCase();
                            String strTmpValue = strSub.substring(equalsIndex + 1).trim();
                            switch (strTmpKey) {
                                case "METHOD":
                                    strEncryptedMETHOD = strTmpValue;
                                    break;
                                case "URI":
                                    strEncryptedURI = UrlUtil.resolve(url, strTmpValue);
                                    break;
                                case "IV":
                                    strEncryptedIV = strTmpValue;
                                    break;
                            }
                        }
                    }

                    // An empty method means no key has been recorded yet; a NONE method clears
                    // everything again, so the next key is again treated as the first.
                    if (StringUtil.isEmpty(encryptedMETHOD)) {
                        encryptedMETHOD = strEncryptedMETHOD;
                        encryptedURI = strEncryptedURI;
                        encryptedIV = strEncryptedIV;
                        isEncrypted = true;
                        if ("none".equals(strEncryptedMETHOD)
                                || "NONE".equals(strEncryptedMETHOD)
                                ) {
                            encryptedMETHOD = null;
                            encryptedURI = null;
                            encryptedIV = null;
                            isEncrypted = false;
                        }
                    }
                    else {
                        // Assigned, not OR-ed: a later key identical to the first one sets this
                        // back to false and segments are added again.
                        blockEncrypted = !StringUtil.isEqual(encryptedMETHOD, strEncryptedMETHOD)
                                || !StringUtil.isEqual(encryptedURI, strEncryptedURI)
                                || !StringUtil.isEqual(encryptedIV, strEncryptedIV);
                    }
                }
            }
            else if (!blockEncrypted) {
                // The pending map moves into the segment and a fresh one is started, so tags never
                // carry over to the next URI.
                SegmentInfo sub = new SegmentInfo();
                sub.attributes = subInfo;
                sub.url = UrlUtil.resolve(url, text);
                fileInfos.add(sub);
                subInfo = new HashMap<>();
            }
        }

        // The serialize=false annotations keep fastjson from calling getHighestResolution and
        // isLive as properties while building this log text.
        Log.d(TAG, JSON.toJSONString(this, true));
    }
}
