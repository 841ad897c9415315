/*
 * Downloads a live DASH stream by polling its MPD and fetching each new segment, then builds a
 * static MPD from what was saved. start() counts bytes already on disk, creates an eight-thread
 * pool and runs pollMpd on a new thread. Each poll fetches the MPD, submits the segment URLs of
 * the chosen video and audio representations not seen before, and appends each one to mpd.json.
 * Segment tasks report back through onSegmentFinished, which counts bytes and resubmits failures.
 * stop() clears running and shuts the pool down; endLiveAndMerge also starts a thread that turns
 * mpd.json and the finished files into video.mpd and hands it to startMerge.
 */
package com.valretro.download.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Representation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import app.util.DownloadUtils;
import app.util.LogUtils;
import app.util.StringUtils;
import dash.DashUtils;

public final class LiveStreamDownloader extends DownloadTask {
    private static final String TAG = LiveStreamDownloader.class.getSimpleName();
    // 进度信息
    private ProgressInfo progressInfo = new ProgressInfo();
    // 运行状态
    private volatile boolean running = false;
    // 下载线程池
    private ExecutorService downloadExecutor;

    // 已提交的url
    private volatile RecentUrlCache recentUrls;

    // 构造函数
    public LiveStreamDownloader(DownloadService service, long id) {
        super(service, id);
    }

    // 获取运行状态
    private synchronized boolean isRunning() {
        return this.running;
    }

    // 合并已下载的分段
    private void mergeDownloadedSegments() {
        // Any exception from building the MPD or from startMerge, such as an unreadable index, is
        // passed to onError instead of starting the merge.
        try {
            MPDMergeData mpdMergeData = buildMergedMpd(this.getPlanId(), this.taskDir);
            Log.d(TAG, "下载完成开始合并");
            this.startMerge(mpdMergeData);
        } catch (Exception e) {
            this.onError(e);
        }
    }

    // 轮询MPD
    private void pollMpd(Plan plan) {
        // Runs on its own thread, started by start(), until running is cleared. Reloading mpd.json
        // first keeps segments recorded in an earlier run from being submitted again.
        MPDResolutionInfo resolutionInfo = plan.getExtralMPDResolutionInfo();
        this.recentUrls = new RecentUrlCache();
        // mpd.json holds one JSON MediaInfo per line, each carrying the filePath it was saved
        // under; buildMergedMpd reads the same file.
        File fileMpdIndex = new File(this.taskDir + "mpd.json");
        if (fileMpdIndex.exists()) {
            List<String> lines;
            try {
                lines = FileUtils.readLines(fileMpdIndex, "utf-8");
            } catch (IOException e) {
                // An unreadable index ends polling before any MPD request is made.
                onError(e);
                return;
            }
            for (String line : lines) {
                if (StringUtils.isEmpty(line)) continue;
                try {
                    // A line that fails to parse is skipped, so its segment may be fetched again.
                    MediaInfo mediaInfo = JSON.parseObject(line, MediaInfo.class);
                    this.recentUrls.addUrl(mediaInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "直播读取本地video.json完成");
        // Counts consecutive failed MPD fetches; it is reset to zero after each success.
        int retryCount = 0;
        while (isRunning()) {
            Mpd mpd = null;
            try {
                Log.d(TAG, "直播开始读取mpd");
                File mpdFile = new File(this.taskDir + "tmp.mpd");
                // The MPD is saved to tmp.mpd, read back as text and parsed; the temp file is
                // deleted only after a successful parse.
                mpd = Mpd.parse(DownloadUtils.downloadFile(plan.url, plan.getHeader(), mpdFile.getAbsolutePath(), null), FileUtils.readFileToString(mpdFile, "utf-8"));
                mpdFile.delete();
                retryCount = 0;
            } catch (Exception e) {
                Log.d(TAG, "直播读取mpd错误:" + e.getMessage());
                e.printStackTrace();
                retryCount++;
                // After five failures in a row, a plan with liveAutoEnd set to 1 is ended and
                // merged; otherwise the count restarts and polling goes on indefinitely.
                if (retryCount >= 5) {
                    if (Plan.getPlan(this.getPlanId()).liveAutoEnd == 1) {
                        Log.d(TAG, "直播读取mpd重试5次错误，直播结束");
                        this.endLiveAndMerge();
                        break;
                    }
                    mpd = null;
                    retryCount = 0;
                } else {
                    mpd = null;
                }
            }
            // stop() may have run during the fetch, so the fetched MPD is dropped.
            if (!isRunning()) {
                Log.d(TAG, "直播下载任务已结束, 中断下载");
                break;
            }
            // 更新 MPD 的间隔，默认为 3000 毫秒
            long waitTime;
            try {
                if (mpd != null) {
                    // The throw is caught below, which reports it to onError and ends the loop, so
                    // an encrypted stream stops at its first fetched MPD.
                    if (mpd.isEncrypted()) {
                        throw new UnsupportedOperationException("not support encrypted mpd now");
                    }
                    Map<String, List<MediaInfo>> medias = new HashMap<>();
                    medias.put("video", mpd.getMediaList(resolutionInfo.videoRepresentationId, "video"));
                    medias.put("audio", mpd.getMediaList(resolutionInfo.audioRepresentationId, "audio"));
                    // HashMap iteration gives no fixed order between video and audio within one
                    // poll.
                    for (String contentType : medias.keySet()) {
                        for (MediaInfo mediaInfo : medias.get(contentType)) {
                            String formatUrl = mediaInfo.getMediaUrl();
                            // Every URL submitted in this or an earlier run is remembered, so a
                            // segment or initialization still listed is neither submitted nor
                            // recorded again.
                            if (this.recentUrls.containsUrl(formatUrl)) {
                                Log.d(TAG, "直播" + formatUrl + "已经下载过");
                            } else synchronized (this) {
                                // The executor is null once stop() has run. In that case the
                                // segment is neither submitted nor recorded. The lock keeps stop()
                                // from shutting it down between this check and the submit.
                                if (this.downloadExecutor != null) {
                                    // The MD5 prefix keeps segments that share a file name but
                                    // come from different URLs apart.
                                    String filePath = this.taskDir + StringUtils.md5(formatUrl) + "_" + StringUtils.getFileName(formatUrl);
                                    SegmentDownloadTask segmentDownloadTask = new SegmentDownloadTask(this, formatUrl, plan.getHeader(), filePath);
                                    this.downloadExecutor.submit(segmentDownloadTask);
                                    // 记录已提交任务的URL
                                    try {
                                        this.recentUrls.addUrl(mediaInfo);
                                        mediaInfo.filePath = filePath;
                                        // The record is written only after a successful submit, so
                                        // the index lists every submitted segment whether or not
                                        // its download finished.
                                        FileUtils.writeStringToFile(fileMpdIndex, JSON.toJSONString(mediaInfo) + "\n", "utf-8", true);
                                    } catch (IOException ioException) {
                                        ioException.printStackTrace();
                                    }
                                }
                                Log.d(TAG, "直播下载media:" + formatUrl);
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "直播mpd为空");
                }
                // The 3000 ms default also covers a poll whose fetch failed.
                waitTime = 3000;
            } catch (Exception e) {
                onError(e);
                break;
            }
            try {
                if (mpd != null) {
                    // A parsed MPD sets the wait from its minimum update period, for example 2
                    // seconds gives 2000 ms.
                    waitTime = mpd.getMinimumUpdatePeriodSecond() * 1000L;
                }
                // stop() does not interrupt this thread, so the loop ends at the isRunning check
                // after the sleep.
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                this.running = false;
                break;
            }
        }
        Log.d(TAG, "直播下载结束");
    }

    // 分段下载完成回调
    private synchronized void onSegmentFinished(SegmentDownloadTask segmentDownloadTask, boolean success, long fileSize) {
        // Runs under this object's lock, as stop() does, so while running is true the executor is
        // still set; after stop() every result is ignored.
        if (isRunning()) {
            if (success) {
                // A 0 size means the file already existed; start() has counted it.
                if (fileSize > 0) {
                    addDownloadedBytes(fileSize);
                    // The first argument is passed as 0 and the second is the formatted total of
                    // bytes downloaded so far.
                    progressInfo.setProgress(0, StringUtils.formatSize(getDownloadedBytes()));
                    notifyProgress();
                }
            } else if (segmentDownloadTask.getRetryCount() < 5) {
                segmentDownloadTask.incrementRetryCount();
                this.downloadExecutor.submit(segmentDownloadTask);
                Log.d(TAG, "直播下载res失败，进入重试， 当前重试次数:" + segmentDownloadTask.getRetryCount() + ", url=" + segmentDownloadTask.getUrl());
            } else {
                Log.d(TAG, "直播下载res失败，超过重试次数，跳过");
            }
        }
    }

    // 增加已下载字节数
    private synchronized void addDownloadedBytes(long length) {
        this.downloadedBytes += length;
    }

    // 构建合并后的 MPD 文件
    public static MPDMergeData buildMergedMpd(long planId, String baseDir) throws IOException {
        // Needs only a plan id and a directory: it reads the plan's chosen representation ids, the
        // stored MPD and the mpd.json index, and writes video.mpd in baseDir.
        Plan plan = Plan.getPlan(planId);
        MPDResolutionInfo resolutionInfo = plan.getExtralMPDResolutionInfo();
        Mpd mpd = Mpd.readMpdFromFile(baseDir, plan.url);
        Document document = DocumentHelper.createDocument();
        Element mpdElement = document.addElement("MPD");
        DashUtils.copyAttributes(mpd, mpdElement);
        // Set after the attribute copy so the merged file is marked static, a finished
        // presentation rather than a live one.
        mpdElement.addAttribute("type", "static");
        Branch periodElement = mpdElement.addElement("Period");
        List<Representation> representations = new LinkedList<>();
        // Video is always included and audio only when an audio representation id was chosen,
        // giving one or two AdaptationSets.
        representations.add(mpd.getRepresentation(resolutionInfo.videoRepresentationId, "video"));
        if (!StringUtils.isEmpty(resolutionInfo.audioRepresentationId)) {
            representations.add(mpd.getRepresentation(resolutionInfo.audioRepresentationId, "audio"));
        }
        for (Representation representation : representations) {
            AdaptationSet adaptationSet = representation.adaptationSet;
            Element adaptationSetElement = periodElement.addElement("AdaptationSet");
            DashUtils.copyAttributes(adaptationSet, adaptationSetElement);
            Element representationElement = adaptationSetElement.addElement("Representation");
            DashUtils.copyAttributes(representation, representationElement);
            Branch segmentListElement = representationElement.addElement("SegmentList");
            // The index is read again for each representation and filtered by content type, so
            // entries keep the order in which segments were submitted, not the order they
            // finished.
            for (String line : FileUtils.readLines(new File(baseDir + "mpd.json"), "utf-8")) {
                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                MediaInfo mediaInfo;
                try {
                    mediaInfo = JSON.parseObject(line, MediaInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                if (mediaInfo.contentType.equals(adaptationSet.contentType)) {
                    File file = new File(mediaInfo.filePath);
                    // A segment still under its _downloading name, missing or empty is skipped, so
                    // an unfinished download leaves a gap instead of a broken entry.
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        if (!StringUtils.isEmpty(mediaInfo.initialization)) {
                            // Entries use the bare file name, which resolves against video.mpd
                            // because both live in baseDir; a record with both initialization and
                            // media set yields both elements.
                            segmentListElement.addElement("Initialization").addAttribute("sourceURL", file.getName());
                        }
                        if (!StringUtils.isEmpty(mediaInfo.media)) {
                            segmentListElement.addElement("SegmentURL").addAttribute("media", file.getName());
                        }
                    }
                }
            }
        }
        File fileMpd = new File(baseDir + "video.mpd");
        if (fileMpd.exists()) {
            fileMpd.delete();
        }
        String xml = document.asXML();
        LogUtils.logDebug("aa", "生成合并MPD文件:" + xml);
        FileUtils.writeStringToFile(fileMpd, xml, "utf-8", false);
        MPDMergeData mergeData = new MPDMergeData();
        mergeData.plan = plan;
        mergeData.mpdFile = fileMpd;
        return mergeData;
    }

    // 获取已下载字节数
    private synchronized long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    @Override
    public ProgressInfo getProgressInfo() {
        return this.progressInfo;
    }

    // 开始下载
    @Override
    public synchronized void start() {
        // Nothing happens when the plan no longer exists.
        Plan plan = Plan.getPlan(this.getPlanId());
        if (plan != null) {
            this.downloadedBytes = 0;
            // Bytes already on disk are counted so progress carries over a restart; partial
            // _downloading files and .json files are left out.
            File[] files = new File(this.taskDir).listFiles();
            for (File file : files) {
                if (!(file.getName().endsWith("_downloading") || file.getName().endsWith(".json"))) {
                    addDownloadedBytes(file.length());
                }
            }
            this.running = true;
            // Up to eight segment downloads run at once.
            this.downloadExecutor = Executors.newFixedThreadPool(8);
            Log.d(TAG, "直播开始下载");
            // Polling runs on its own thread so start() returns at once.
            new Thread(() -> {
                pollMpd(plan);
            }).start();
        }
    }

    // 停止下载
    @Override
    public synchronized void stop() {
        // Clearing running first makes segment callbacks ignore later results; shutdownNow
        // interrupts downloads in progress, and the null tells pollMpd to stop submitting.
        this.running = false;
        if (this.downloadExecutor != null) {
            this.downloadExecutor.shutdownNow();
            this.downloadExecutor = null;
        }
    }

    // 结束直播并合并
    public synchronized void endLiveAndMerge() {
        // The merge runs on its own thread while stop() cancels downloads still in flight.
        new Thread(() -> {
            mergeDownloadedSegments();
        }).start();
        stop();
    }

    // 分段下载任务
    private static class SegmentDownloadTask implements Runnable {
        /**
         * The same task object is resubmitted after a failure, so retryCount carries across
         * attempts that may run on different pool threads, hence the synchronized accessors.
         */
        private LiveStreamDownloader live;
        private String url;
        private Map<String, String> headers;
        private String filePath;
        private int retryCount = 0;

        public SegmentDownloadTask(LiveStreamDownloader liveStreamDownloader, String url, Map<String, String> headers, String filePath) {
            this.live = liveStreamDownloader;
            this.url = url;
            this.headers = headers;
            this.filePath = filePath;
        }

        public String getUrl() {
            return this.url;
        }

        // 获取重试次数
        public synchronized int getRetryCount() {
            return this.retryCount;
        }

        // 增加重试次数
        public synchronized void incrementRetryCount() {
            this.retryCount++;
        }

        @Override
        public void run() {
            // Reported with 0 bytes so bytes counted by start() are not counted twice.
            if (new File(this.filePath).exists()) {
                this.live.onSegmentFinished(this, true, 0);
                return;
            }
            // Data goes to a _downloading file that is renamed only on success, so a file at the
            // final path is a complete segment; a leftover partial file is deleted first.
            File downloadingFile = new File(this.filePath + "_downloading");
            if (downloadingFile.exists()) {
                downloadingFile.delete();
            }
            try {
                DownloadUtils.downloadFile(this.url, this.headers, downloadingFile.getAbsolutePath(), null);
                Log.d(TAG, "直播下载成功: " + this.url);
                File regularFile = new File(this.filePath);
                // 下载完成后改为正式文件名
                downloadingFile.renameTo(regularFile);
                // If the plan was removed meanwhile, the finished file is deleted and no result is
                // reported.
                if (Plan.getPlan(this.live.getPlanId()) != null) {
                    long fileSize = regularFile.length();
                    this.live.onSegmentFinished(this, true, fileSize);
                } else {
                    regularFile.delete();
                }
            } catch (Exception e) {
                Log.d(TAG, "下载文件失败: " + this.url);
                e.printStackTrace();
                // A failure feeds the retry logic in onSegmentFinished.
                this.live.onSegmentFinished(this, false, 0);
            }
        }
    }

    // 已提交的URL集合
    private static class RecentUrlCache {
        /**
         * Null URLs are never stored, so containsUrl(null) is always false.
         */
        private Set<String> urls;

        private RecentUrlCache() {
            this.urls = new HashSet<>();
        }

        public synchronized void addUrl(MediaInfo mediaInfo) {
            String formatUrl = mediaInfo.getMediaUrl();
            if (formatUrl != null) {
                this.urls.add(formatUrl);
            }
        }

        public synchronized boolean containsUrl(String url) {
            return this.urls.contains(url);
        }
    }
}
