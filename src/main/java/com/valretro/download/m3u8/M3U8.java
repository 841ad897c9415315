/*
 * Turns the text of an HLS playlist into one object holding its segments, variant streams and
 * alternative renditions, then answers questions about it and can write a local playlist. parse
 * reads the lines once. Tag lines pile up until an address line arrives, and that group becomes
 * either a variant or a segment. A segment carries the key and map in force at that point. ENDLIST
 * stops the walk. Afterwards variants are sorted tallest first and renditions by summary text.
 * toLocalM3U8File looks up each segment in a cache folder by its file name.
 */
package com.valretro.download.m3u8;

import android.net.Uri;
import android.util.Log;

import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import annotation.JsonFieldAnnotation;

import json.M3U8Utils;

import org.apache.commons.io.FileUtils;

public final class M3U8 implements Serializable {
    private static final String TAG = M3U8.class.getSimpleName();

    /**
     * Stays 0 unless a #EXT-X-TARGETDURATION line is seen; the text after the first colon must
     * parse as a long, or parse throws.
     */
    public long EXT_X_TARGETDURATION = 0;
    /**
     * Kept as text so isLive can compare it with "0"; it is null when the playlist has no such
     * tag.
     */
    public String EXT_X_MEDIA_SEQUENCE;
    public boolean EXT_X_ENDLIST = false;

    /**
     * Segments in playlist order; each holds the key and map that were current when its address
     * line was reached.
     */
    public List<ExtInf> EXT_INF_LIST = new LinkedList<>();
    public List<ExtXStreamInf> EXT_X_STREAM_INF_LIST = new LinkedList<>();          //只在主播单列表有效
    public List<ExtXMedia> EXT_X_MEDIA_LIST = new LinkedList<>();
    public String m3u8Url;

    public static M3U8 parse(String m3u8Url, String content) {
        Log.d(TAG, "加载m3u8内容:" + content);
        M3U8 m3u8 = new M3U8();
        m3u8.m3u8Url = m3u8Url;

        // Holds the tag lines seen since the last address line; the address line itself is
        // appended last, so the sub-parsers get the tags followed by the address.
        List<String> tagLines = new LinkedList<>();   //用于存储#EXTINF的属性
        // Splitting on \n alone copes with CRLF text because each line is trimmed below, which
        // drops the trailing \r.
        String[] lines = content.split("\n", Integer.MAX_VALUE);
        // Key and map are sticky: once set, every later segment gets the same object until another
        // EXT-X-KEY or EXT-X-MAP line replaces it.
        ExtXKey extXKey = null;
        ExtXMap extXMap = null;
        for (String line : lines) {
            line = line.trim();
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            String lineUpperCase = line.toUpperCase();    //用于判断key
            if (!line.startsWith("#")) {  //不以#开头的是地址行
                tagLines.add(line);
                // The first matching tag in the group decides the kind: STREAM-INF makes a
                // variant, EXTINF makes a segment, and an address with neither is dropped when the
                // group is cleared.
                for (String tagLine : tagLines) {
                    if (tagLine.startsWith("#EXT-X-STREAM-INF")) {
                        ExtXStreamInf extXStreamInf = ExtXStreamInf.parse(m3u8Url, tagLines);
                        m3u8.EXT_X_STREAM_INF_LIST.add(extXStreamInf);
                        break;
                    } else if (tagLine.startsWith("#EXTINF")) {
                        ExtInf extInf = ExtInf.parse(m3u8Url, tagLines, extXKey, extXMap);
                        // 只给长度的 BYTERANGE 从上一分片的子范围之后开始
                        if (!StringUtils.isEmpty(extInf.byteRange) && !extInf.byteRange.contains("@") && !m3u8.EXT_INF_LIST.isEmpty()) {
                            ExtInf previous = m3u8.EXT_INF_LIST.get(m3u8.EXT_INF_LIST.size() - 1);
                            extInf.byteRange += "@" + (previous.getByteRangeOffset() + previous.getByteRangeLength());
                        }
                        m3u8.EXT_INF_LIST.add(extInf);
                        break;
                    }
                }
                // Clearing here keeps one group's tags from leaking into the next segment or
                // variant.
                tagLines.clear();   //解析完后，要清空
            } else { //以#开头进入这里
                if (lineUpperCase.startsWith("#EXT-X-ENDLIST")) {
                    m3u8.EXT_X_ENDLIST = true;
                    // Lines after ENDLIST are never read, but the sorts below still run.
                    break; //后续的行不需要加载了
                }else if(lineUpperCase.startsWith("#EXT-X-DISCONTINUITY")){
                    // Discontinuity lines never reach tagLines, so no segment sees them.
                    continue;   //忽略
                } else if (lineUpperCase.startsWith("#EXT-X-TARGETDURATION")) {
                    m3u8.EXT_X_TARGETDURATION = Long.parseLong(line.split(":")[1]);
                } else if (lineUpperCase.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    m3u8.EXT_X_MEDIA_SEQUENCE = line.split(":")[1].trim();
                } else if (lineUpperCase.startsWith("#EXT-X-MEDIA")) {
                    ExtXMedia extXMedia = ExtXMedia.parse(m3u8Url, line);   //加载媒体信息
                    // Only renditions whose URI path ends in .m3u8 are kept; entries without a URI
                    // are dropped.
                    if (!StringUtils.isEmpty(extXMedia.URI) &&
                            Uri.parse(extXMedia.URI).getPath().endsWith(".m3u8")) {  //说明有子列表
                        if (!"SUBTITLES".equals(extXMedia.TYPE) || !StringUtils.isEmpty(extXMedia.LANGUAGE)) {
                            //只保留有语言的字幕
                            m3u8.EXT_X_MEDIA_LIST.add(extXMedia);
                        }
                    }
                } else if (lineUpperCase.startsWith("#EXT-X-KEY")) {
                    extXKey = ExtXKey.parse(m3u8Url, line);
                } else if (lineUpperCase.startsWith("#EXT-X-MAP")) {
                    extXMap = ExtXMap.parse(m3u8Url, line);
                } else {
                    // Every other tag, EXTINF and STREAM-INF included, waits in tagLines for the
                    // next address line.
                    tagLines.add(line);
                }
            }
        }
        Log.d(TAG, "加载完成");
        // 按分辨率降序(从大到小)排序，保证最前面的是最大的
        if (!m3u8.EXT_X_STREAM_INF_LIST.isEmpty()) {
            // Compares the number after the "x" in RESOLUTION: 1920x1080 against 1280x720 compares
            // 1080 with 720 and puts 1080 first. If the first value can't be parsed it returns 1,
            // pushing that entry later; if only the second fails it returns -1.
            m3u8.EXT_X_STREAM_INF_LIST.sort((o1, o2) -> {
                String s1 = o1.RESOLUTION;
                String s2 = o2.RESOLUTION;
                if (s1 == null) s1 = "";
                if (s2 == null) s2 = "";
                if (s1.equals(s2)) {
                    return 0;
                }
                int resolution1;
                try {
                    resolution1 = Integer.parseInt(s1.split("x")[1]);
                } catch (Exception e) {
                    return 1;
                }
                int resolution2;
                try {
                    resolution2 = Integer.parseInt(s2.split("x")[1]);
                } catch (Exception e) {
                    return -1;
                }
                if (resolution1 > resolution2) {
                    return -1;
                } else if (resolution1 < resolution2) {
                    return 1;
                } else {
                    return 0;
                }
            });
        }
        if (!m3u8.EXT_X_MEDIA_LIST.isEmpty()) { //字母正排序
            // Ascending string order of each entry's summary text.
            m3u8.EXT_X_MEDIA_LIST.sort((o1, o2) -> o1.getSummaryInfo().compareTo(o2.getSummaryInfo()));
        }
        return m3u8;
    }

    /**
     * 有非AES-128的加密方式时返回第一个，否则有key时返回AES-128，没有key返回null
     *
     * @return String
     */
    @JsonFieldAnnotation(serialize = false)
    public String getEncryptMethod() {
        // Scans every segment, so AES-128 keys on early segments do not hide a different method on
        // later ones.
        String method = null;
        for (ExtInf extInf : EXT_INF_LIST) {
            if (extInf.extXKey != null) {
                if (extInf.extXKey.METHOD.equals("AES-128")) {
                    method = "AES-128";
                } else {
                    return extInf.extXKey.METHOD;
                }
            }
        }
        return method;
    }

    /**
     * 获取分组内所有行
     *
     * @return List
     */
    @JsonFieldAnnotation(serialize = false)
    public List<ExtXMedia> getGroupExtXMedia(String type, String targetGroupId) {
        // Returns a new list, possibly empty, in the already sorted order of EXT_X_MEDIA_LIST.
        List<ExtXMedia> list = new LinkedList<>();
        for (ExtXMedia extXMedia : EXT_X_MEDIA_LIST) {
            if (StringUtils.safeEquals(type, extXMedia.TYPE) &&
                    StringUtils.safeEquals(targetGroupId, extXMedia.GROUP_ID)) {
                list.add(extXMedia);
            }
        }
        return list;
    }

    @JsonFieldAnnotation(serialize = false)
    public boolean isEncrypted() {
        // True as soon as any segment carries a key, whatever its method.
        for (ExtInf extInf : EXT_INF_LIST) {
            if (extInf.extXKey != null) {
                return true;
            }
        }
        return false;
    }

    @JsonFieldAnnotation(serialize = false)
    public boolean isLive() {
        // Live only without ENDLIST and with a media sequence that is present and not "0"; for
        // example, sequence "0" without ENDLIST counts as not live.
        boolean isLive = (!EXT_X_ENDLIST) && !StringUtils.isEmpty(EXT_X_MEDIA_SEQUENCE)
                && !EXT_X_MEDIA_SEQUENCE.equals("0");
        Log.d(TAG, "判断是否是直播:EXT_X_ENDLIST=" + EXT_X_ENDLIST + ", EXT_X_MEDIA_SEQUENCE=" +
                EXT_X_MEDIA_SEQUENCE + ", isLive=" + isLive);
        return isLive;
    }

    @JsonFieldAnnotation(serialize = false)
    public boolean isMaster() {
        // Variants are added only for STREAM-INF groups, so a single variant marks a master
        // playlist.
        return !EXT_X_STREAM_INF_LIST.isEmpty();
    }

    @JsonFieldAnnotation(serialize = false)
    public void toLocalM3U8File(File m3u8File, String cacheDir) throws IOException {
        //根据已下载的分片重新生成m3u8文件
        if (m3u8File.exists()) {
            // The old file is removed first, so when no segment is cached below, the call leaves
            // no playlist at all.
            m3u8File.delete();
        }
        if (!cacheDir.endsWith("/")) {
            cacheDir = cacheDir + "/";  //防止文件夹最后一位不是"/"
        }
        List<ExtInf> extInfList = new LinkedList<>();
        for (ExtInf src : this.EXT_INF_LIST) {
            // Only segments whose cached file exists with nonzero size are listed, so the local
            // playlist may skip segments.
            File file = new File(cacheDir + src.getFileName());
            if (file.exists() && file.isFile() && file.length() > 0) {
                ExtInf extInf = new ExtInf();//生成一行记录
                extInf.duration = src.duration;
                // Only the bare file name is written, not the cache folder path.
                extInf.url = file.getName();
                if (src.extXMap != null) {  //初始化段也指向本地文件
                    extInf.extXMap = new ExtXMap();
                    extInf.extXMap.URI = src.extXMap.getFileName();
                }
                extInfList.add(extInf);
            }
        }
        if (!extInfList.isEmpty()) {
            FileUtils.writeStringToFile(m3u8File, M3U8Utils.toM3U8Content(extInfList),
                    StandardCharsets.UTF_8);
        }
    }
}
