/*
 * Records a live HLS stream by reloading the playlist in a loop until it is stopped, its list ends
 * or reloads keep failing. Segment file names already handled go into a set, so each reload
 * fetches only new entries. The JSON index serves two purposes: on restart it rebuilds that set,
 * and at the end buildMergeData reads it back to list the segments for merging. Each segment keeps
 * the media sequence number of its place in the playlist, which downloadSegment uses when a key
 * has no IV.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;

import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Type 3: records a live HLS playlist. New segments are fetched on each reload and appended as
 * JSON lines to taskDir/m3u8.json; Finish, the end of the list or (with liveAutoEnd) 5 failed
 * reloads in a row end the recording and merge what was fetched.
 */
public final class M3U8LiveTask extends M3U8Task {
    private static final String TAG = "live";

    public M3U8LiveTask(DownloadService service, long id) {
        super(service, id);
    }

    @Override
    protected void download() throws Exception {
        File index = new File(taskDir + "m3u8.json");
        // Seeded from the index so that a resumed recording does not fetch segments it already
        // saved.
        Set<String> seen = new HashSet<>();
        if (index.exists()) {
            for (String line : FileUtils.readLines(index, "utf-8")) {
                if (!StringUtils.isEmpty(line)) seen.add(JSON.parseObject(line, ExtInf.class).getFileName());
            }
        }
        int failures = 0;
        while (!stopped) {
            M3U8 m3u8;
            try {
                m3u8 = fetchM3u8(plan.url);
                // Any successful reload clears the count, so only five failures in a row end the
                // recording.
                failures = 0;
            } catch (IOException e) {
                Log.d(TAG, "直播读取m3u8错误:" + e.getMessage());
                // The plan is read again from the database on every failure, so a liveAutoEnd
                // change takes effect while recording; with liveAutoEnd 0 the loop retries every 3
                // seconds without limit.
                if (++failures >= 5 && Plan.getPlan(getPlanId()).liveAutoEnd == 1) {
                    endLiveAndMerge();
                    return;
                }
                Thread.sleep(3000);
                continue;
            }
            long sequence = mediaSequence(m3u8);
            for (ExtInf extInf : m3u8.EXT_INF_LIST) {
                // Numbers count up from the media sequence over every entry, seen or not, so an
                // entry keeps the same number on each reload; with EXT-X-MEDIA-SEQUENCE 120 the
                // third entry gets 122.
                long segmentSequence = sequence++;
                // The name is marked seen before the download, so a segment that fails is skipped
                // and not tried again on a later reload.
                if (seen.add(extInf.getFileName())) {
                    try {
                        downloadSegment(extInf, segmentSequence);
                        // Written only after the segment is saved, so the merge lists only files
                        // that exist.
                        FileUtils.writeStringToFile(index, JSON.toJSONString(extInf) + "\n", "utf-8", true);
                    } catch (IOException e) {
                        Log.d(TAG, "直播分片下载失败, 跳过: " + extInf.url);
                    }
                }
            }
            if (m3u8.EXT_X_ENDLIST) {
                endLiveAndMerge();
                return;
            }
            // Sleeps half the target duration in milliseconds: a target of 6 gives 3000 ms, and a
            // target of 0 counts as 1, which gives 500 ms.
            Thread.sleep(Math.max(1, m3u8.EXT_X_TARGETDURATION) * 500);
        }
    }

    // 结束直播并合并
    public void endLiveAndMerge() {
        // Ending the loop first keeps download() from fetching while the merge reads the index.
        stop();
        new Thread(() -> {
            try {
                // The merge runs on its own thread, so the caller, possibly the loop thread
                // itself, does not wait for it.
                onReceived(0, true);
                startMerge(buildMergeData(getPlanId(), taskDir));
            } catch (Exception e) {
                stopped = false;
                onError(e);
            }
        }).start();
    }

    @Override
    protected String getProgressText() {
        // A live recording has no total size, so only the received byte count is shown.
        return StringUtils.formatSize(downloadedBytes);
    }

    /**
     * Writes taskDir/video.m3u8 listing the recorded segments in the order they were fetched.
     */
    public static M3U8MergeData buildMergeData(long id, String dir) throws Exception {
        M3U8 m3u8 = new M3U8();
        // Lines are read in file order, which is the order the segments were fetched in.
        for (String line : FileUtils.readLines(new File(dir + "m3u8.json"), "utf-8")) {
            if (!StringUtils.isEmpty(line)) m3u8.EXT_INF_LIST.add(JSON.parseObject(line, ExtInf.class));
        }
        return toMergeData(Plan.getPlan(id), m3u8, dir);
    }
}
