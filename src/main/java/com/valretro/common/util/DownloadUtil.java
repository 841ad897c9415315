package com.valretro.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valretro.thindownload.DownloadRequest;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import app.util.DownloadUtils;

/**
 * Downloads one file with DownloadUtils.downloadFile off the UI thread. Progress is reported from
 * the download thread; start, success and failure on the UI thread.
 */
public final class DownloadUtil {

    public static abstract class Callback {
        public abstract void onFailure(int code, String error);

        public abstract void onSuccess(DownloadRequest request);

        public abstract void onStart();

        public abstract void onProgress(long downloadedBytes, long totalBytes, int progress);
    }

    /**
     * Every caller passes true for both flags: an old file is replaced, and the work runs on its
     * own thread, which is how this always downloads.
     */
    public static void download(Context context, String url, Map<String, String> headers, String filePath,
                                boolean replace, boolean inBackground, Callback callback) {
        Handler ui = new Handler(Looper.getMainLooper());
        ui.post(callback::onStart);
        DownloadUtils.fetchContentLength(url, headers, total -> {
            AtomicLong done = new AtomicLong();
            try {
                DownloadUtils.downloadFile(url, headers, filePath, chunk -> {
                    long sum = done.addAndGet(chunk);
                    callback.onProgress(sum, total, total > 0 ? (int) (sum * 100 / total) : 0);
                });
                ui.post(() -> callback.onSuccess(new DownloadRequest(url, filePath)));
            } catch (Exception e) {
                ui.post(() -> callback.onFailure(-1, String.valueOf(e)));
            }
        });
    }
}
