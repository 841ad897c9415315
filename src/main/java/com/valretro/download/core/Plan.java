/*
 * Maps one t_plan row through ActiveAndroid. The static helpers read, delete or update a row by id
 * through AppInitializer, so they change the database and leave Plan objects already loaded
 * unchanged. headers and extral are JSON strings that are parsed again on every access. The extral
 * setters change only this object's field, and updateExtral writes the result.
 */
package com.valretro.download.core;

import android.net.Uri;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;

import app.util.AppInitializer;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One download task row. type: 1 File, 2 M3U8, 3 M3U8 live, 4 Parallel, 5 MPD, 6 MPD live,
 * 7 FLV live, 8 TS live. status: Downloading, Finish, Failed or Resolution.
 */
@Table(name = "t_plan")
public final class Plan extends Model {
    /**
     * Decides which task class runs the row; a task may switch it with changeType.
     */
    @Column(name = "type")
    public int type;

    @Column(name = "url")
    public String url;

    // 保存目录(SAF树或文件Uri)
    @Column(name = "location")
    public String location;

    // 合并或下载完成后的文件Uri
    @Column(name = "targetUri")
    public String targetUri;

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "fileSize")
    public long fileSize;

    @Column(name = "status")
    public String status;

    @Column(name = "speed")
    public long speed;

    @Column(name = "progressText")
    public String progressText;

    /**
     * 1 lets a live HLS task end and merge after five failed reloads in a row.
     */
    @Column(name = "liveAutoEnd")
    public int liveAutoEnd;

    /**
     * Written from the playlist's encryption method before the segments are fetched.
     */
    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    @Column(name = "remark")
    public String remark;

    // 请求头 JSON
    @Column(name = "headers")
    public String headers;

    // 分辨率选择等附加信息 JSON
    @Column(name = "extral")
    public String extral;

    /**
     * Returns null when no row has this id.
     */
    public static Plan getPlan(long id) {
        List<Plan> list = AppInitializer.query(new Select().from(Plan.class).where("id=?", id));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Plan> getPlanList() {
        // Highest id first.
        return AppInitializer.query(new Select().from(Plan.class).orderBy("id desc"));
    }

    public static void delete(long id) {
        AppInitializer.execute(new Delete().from(Plan.class).where("id=?", id));
    }

    private static void update(long id, String column, Object value) {
        // The column name is joined into the SQL text, so callers pass only fixed column names.
        AppInitializer.update(new Update(Plan.class).set(column + "=?", value).where("id=?", id));
    }

    public static void updateStatus(long id, String status) {
        update(id, "status", status);
    }

    public static void updateRemark(long id, String remark) {
        update(id, "remark", remark);
    }

    public static void updateExtral(long id, String extral) {
        update(id, "extral", extral);
    }

    public static void updateTargetUri(long id, String targetUri) {
        update(id, "targetUri", targetUri);
    }

    public static void updateEncryptMethod(long id, String method) {
        update(id, "m3u8EncryptMethod", method);
    }

    public static void updateLiveAutoEnd(long id, boolean liveAutoEnd) {
        // Stored as 1 or 0; M3U8LiveTask checks for 1.
        update(id, "liveAutoEnd", liveAutoEnd ? 1 : 0);
    }

    public static void updateLocationUri(long id, Uri location) {
        update(id, "location", location.toString());
    }

    public static void updateProgress(long id, String progressText, long speed, long fileSize) {
        // Three columns are set in one statement.
        AppInitializer.update(new Update(Plan.class).set("progressText=?,speed=?,fileSize=?",
                progressText, speed, fileSize).where("id=?", id));
    }

    public static void changeType(long id, String url, int type) {
        // The URL and the type change together, so the new task type starts from the URL it needs,
        // such as a picked variant.
        AppInitializer.update(new Update(Plan.class).set("url=?,type=?", url, type).where("id=?", id));
    }

    /**
     * A new map each call: DownloadUtils edits the map it is given.
     */
    public Map<String, String> getHeader() {
        Map<String, String> map = new HashMap<>();
        if (!StringUtils.isEmpty(headers)) {
            for (Map.Entry<String, Object> entry : JSON.parseObject(headers).entrySet()) {
                // Values go through String.valueOf, so numbers become text and a JSON null becomes
                // "null".
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return map;
    }

    private JSONObject getExtralObject() {
        // An empty extral gives an empty object, so the getters then return null.
        return StringUtils.isEmpty(extral) ? new JSONObject() : JSON.parseObject(extral);
    }

    public M3U8ResolutionInfo getExtralM3U8ResolutionInfo() {
        return getExtralObject().getObject("m3u8ResolutionInfo", M3U8ResolutionInfo.class);
    }

    public void setExtralM3U8ResolutionInfo(M3U8ResolutionInfo info) {
        JSONObject object = getExtralObject();
        object.put("m3u8ResolutionInfo", info);
        // The whole extral JSON is rewritten, and other keys in it are kept.
        extral = object.toJSONString();
    }

    public MPDResolutionInfo getExtralMPDResolutionInfo() {
        return getExtralObject().getObject("mpdResolutionInfo", MPDResolutionInfo.class);
    }

    public void setExtralMPDResolutionInfo(MPDResolutionInfo info) {
        JSONObject object = getExtralObject();
        object.put("mpdResolutionInfo", info);
        extral = object.toJSONString();
    }
}
