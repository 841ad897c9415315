/*
 * Keeps reconnecting to plan.url and appending each response to one live file, waiting three
 * seconds between attempts, until stop() or an auto-ending Plan ends it; endLiveAndMerge then
 * saves the file through complete.
 */
package com.valretro.download.core;

import android.util.Log;

import com.valretro.download.component.DownloadService;

import app.util.DownloadUtils;
import app.util.StringUtils;

import java.io.File;

/**
 * Type 7: records an endless HTTP-FLV stream into one file until Finish; when the stream ends
 * or breaks, liveAutoEnd finishes the recording, otherwise the stream is fetched again.
 */
public class FlvLiveTask extends DownloadTask {

    public FlvLiveTask(DownloadService service, long id) {
        super(service, id);
    }

    // 录制文件的扩展名
    String getExtension() {
        return ".flv";
    }

    private File getLiveFile() {
        return new File(taskDir + "live" + getExtension());
    }

    @Override
    protected void download() throws Exception {
        File file = getLiveFile();
        // Counting starts from the bytes an earlier run left, since every connection appends to
        // the file.
        downloadedBytes = file.length();
        while (!stopped) {
            try {
                copyBody(DownloadUtils.openConnection(plan.url, plan.getHeader()), file, true);
            } catch (Exception e) {
                if (stopped) return;
                Log.d("live", "直播流中断: " + e.getMessage());
            }
            // The Plan is read again on each pass, so a changed liveAutoEnd takes effect at the
            // next break.
            if (Plan.getPlan(getPlanId()).liveAutoEnd == 1) {
                endLiveAndMerge();
                return;
            }
            Thread.sleep(3000);
        }
    }

    @Override
    protected String getProgressText() {
        return StringUtils.formatSize(downloadedBytes);
    }

    // 结束直播, 保存已录制的文件
    public void endLiveAndMerge() {
        stop();
        new Thread(() -> {
            try {
                onReceived(0, true);
                complete(getLiveFile());
            } catch (Exception e) {
                // stop() already set stopped, which makes onError return early, so the flag is
                // cleared to let the failure mark the Plan as failed.
                stopped = false;
                onError(e);
            }
        }).start();
    }
}
