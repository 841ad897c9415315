package com.valretro.download.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.valretro.download.api.MergeResult;
import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;

import annotation.JsonFieldModule;
import app.util.DownloadSettings;
import app.util.DownloadUtils;
import app.util.StringUtils;
import downloadconfig.DownloadHandlers;
import downloadconfig.LocationStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * One running download, created by DownloadService for a Plan. Its working files live in
 * taskDir; the finished file goes to the Plan's location.
 */
public abstract class DownloadTask {
    private static final String TAG = "task";
    protected final DownloadService service;
    private final long id;
    public Plan plan;
    protected String taskDir;
    protected volatile boolean stopped = false;
    private Thread worker;
    private ExecutorService pool;
    private final ProgressInfo progress = new ProgressInfo();
    // 已下载字节数, 以及本计速窗口的字节数和起始时间
    protected long downloadedBytes = 0;
    // 文件总大小, 未知时为 -1
    protected long totalSize = -1;
    private long windowBytes = 0;
    private long windowStart = System.currentTimeMillis();
    // 分片任务的分片总数(0 为不按分片计)与已完成数
    protected int segmentCount = 0;
    private int segmentDone = 0;

    static {
        JsonFieldModule.install();
    }

    public DownloadTask(DownloadService service, long id) {
        this.service = service;
        this.id = id;
        this.taskDir = getTaskDir(service, id);
        new File(taskDir).mkdirs();
    }

    public static String getTaskDir(Context context, long id) {
        return DownloadSettings.getStorageDir(context, Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/" + id + "/";
    }

    // 删除已删除任务的工作目录
    public static void cleanUp(Context context, long id) {
        FileUtils.deleteQuietly(new File(getTaskDir(context, id)));
    }

    public long getTaskId() {
        return id;
    }

    long getPlanId() {
        return id;
    }

    public ProgressInfo getProgressInfo() {
        return progress;
    }

    /**
     * Runs download() on its own thread; a failure that is not caused by stop() fails the task.
     */
    public void start() {
        stopped = false;
        Plan.updateStatus(id, "Downloading");
        worker = new Thread(() -> {
            try {
                download();
            } catch (Exception e) {
                onError(e);
            }
        });
        worker.start();
    }

    protected void download() throws Exception {
    }

    public void stop() {
        stopped = true;
        if (worker != null) worker.interrupt();
        if (pool != null) pool.shutdownNow();
    }

    // 下载线程数: DownloadConfig.threadNumber, 至少 1
    protected static int threadNumber() {
        return Math.max(1, DownloadHandlers.get().getDownloadConfig().threadNumber);
    }

    interface Job<T> {
        void run(T item) throws Exception;
    }

    /**
     * Runs job on each item on a pool of the given number of threads and waits for all of them;
     * the first failure is thrown. stop() shuts the pool down.
     */
    protected <T> void runInPool(int threads, List<T> items, Job<T> job) throws Exception {
        pool = Executors.newFixedThreadPool(threads);
        try {
            List<Future<?>> futures = new LinkedList<>();
            for (T item : items) {
                futures.add(pool.submit(() -> {
                    job.run(item);
                    return null;
                }));
            }
            for (Future<?> future : futures) {
                future.get();
            }
        } finally {
            pool.shutdownNow();
        }
    }

    void onError(Exception e) {
        if (stopped) return;
        Log.d(TAG, "任务失败: " + id, e);
        Plan.updateRemark(id, StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
        Plan.updateStatus(id, "Failed");
        stop();
        service.removeTask(id, false);
    }

    void notifyProgress() {
        ProgressInfo info = getProgressInfo();
        Plan.updateProgress(id, info.getProgressText(), info.getSpeed(), downloadedBytes);
        // 通知在主线程刷新: 这里可能持有任务的锁, 而服务持有自己的锁时会停止任务
        new Handler(Looper.getMainLooper()).post(service::updateNotification);
    }

    // 进度文字: 分片任务为已完成分片的百分比, 知道总大小时为百分比, 否则为已下载大小
    protected String getProgressText() {
        if (segmentCount > 0) return segmentDone * 100 / segmentCount + "%";
        return totalSize > 0 ? downloadedBytes * 100 / totalSize + "%" : StringUtils.formatSize(downloadedBytes);
    }

    // 一个分片已下载(或已存在)
    protected void onSegmentDone() {
        synchronized (this) {
            segmentDone++;
        }
        onReceived(0, false);
    }

    /**
     * Counts received bytes; speed and progress go to the Plan once a second, or at once when
     * flush is set (speed is then 0).
     */
    protected synchronized void onReceived(long length, boolean flush) {
        downloadedBytes += length;
        windowBytes += length;
        long now = System.currentTimeMillis();
        if (flush || now - windowStart >= 1000) {
            long speed = flush ? 0 : windowBytes * 1000 / Math.max(1, now - windowStart);
            windowBytes = 0;
            windowStart = now;
            progress.setProgress(speed, getProgressText());
            notifyProgress();
        }
    }

    /**
     * Appends bytes start + file.length() up to end (to the end of the body when end is -1) of url
     * to file. A server that ignores the range rewrites the file from byte 0.
     */
    protected void fetchRange(String url, File file, long start, long end) throws Exception {
        long from = start + file.length();
        Map<String, String> headers = plan.getHeader();
        if (from > 0 || end >= 0) headers.put("Range", "bytes=" + from + "-" + (end >= 0 ? end : ""));
        HttpURLConnection connection = DownloadUtils.openConnection(url, headers);
        connection.connect();
        boolean partial = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
        if (!partial && start > 0) throw new IOException("range not supported: " + url);
        if (!partial) {
            synchronized (this) {
                downloadedBytes -= file.length();
            }
        }
        long length = connection.getContentLengthLong();
        if (end < 0) totalSize = length < 0 ? -1 : (partial ? from : 0) + length;
        copyBody(connection, file, partial);
    }

    // 把响应体写入(或追加到) file, 并计入进度
    protected void copyBody(HttpURLConnection connection, File file, boolean append) throws Exception {
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                checkStopped();
                out.write(buffer, 0, n);
                onReceived(n, false);
            }
        } finally {
            connection.disconnect();
        }
    }

    protected void checkStopped() throws InterruptedException {
        if (stopped) throw new InterruptedException("stopped");
    }

    void startMerge(MPDMergeData data) {
        data.plan = Plan.getPlan(id);
        mpdmerge.DashUtils.merge(service, data, "hardware", "copy", this::onMerged);
    }

    void startMerge(M3U8MergeData data) {
        data.plan = Plan.getPlan(id);
        m3u8merge.M3U8Merger.merge(service, data, "without-transcoding", "copy", this::onMerged);
    }

    // 合并已写入 targetUri 和状态, 这里只通知并移除任务
    private void onMerged(MergeResult result) {
        Plan current = Plan.getPlan(id);
        if (current != null && result.success) {
            service.showCompleteNotification(current);
        }
        service.removeTask(id, false);
    }

    // 下载完成: 把文件写到保存目录
    protected void complete(File file) throws IOException {
        Plan current = Plan.getPlan(id);
        saveToLocation(service, current, file);
        file.delete();
        Plan.updateStatus(id, "Finish");
        // 已完成: 之后的异常不再把任务改为失败
        stopped = true;
        service.showCompleteNotification(Plan.getPlan(id));
        service.removeTask(id, false);
    }

    /**
     * Copies a finished file into the Plan's location under its file name (a taken name gets a
     * free one, such as "video (1).mp4") and stores the new document as the Plan's targetUri.
     */
    public static void saveToLocation(Context context, Plan plan, File source) throws IOException {
        DocumentFile dir = StringUtils.isEmpty(plan.location) ? LocationStore.getDefault(context)
                : LocationStore.fromUri(context, plan.location);
        // 文件目录的 createFile 会加上类型的扩展名; 树目录的文档提供者自己取空闲的名字
        DocumentFile target = dir == null ? null : "file".equals(dir.getUri().getScheme())
                ? DocumentFile.fromFile(createFreeFile(new File(dir.getUri().getPath()), plan.fileName))
                : dir.createFile("application/octet-stream", plan.fileName);
        if (target == null) throw new IOException("can not create " + plan.fileName);
        try (InputStream in = new FileInputStream(source);
             OutputStream out = "file".equals(target.getUri().getScheme()) ? new FileOutputStream(target.getUri().getPath())
                     : context.getContentResolver().openOutputStream(target.getUri())) {
            IOUtils.copy(in, out);
        }
        plan.targetUri = target.getUri().toString();
        Plan.updateTargetUri(plan.getId(), plan.targetUri);
    }

    // 在 dir 中新建名为 name 的文件, 已有同名文件时为 "name (1).ext"、"name (2).ext" ...
    private static File createFreeFile(File dir, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(dir, base + " (" + i + ")" + extension);
        }
        return file;
    }
}
