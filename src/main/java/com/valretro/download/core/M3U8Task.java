/*
 * Downloads an HLS VOD playlist. Each parsed playlist is cached as JSON named by the MD5 of its
 * URL, so a restart reuses both the master and the picked variant without fetching them again.
 * Segment indices go to runInPool, and each worker calls downloadSegment and then fetch. fetch
 * writes to a _downloading file and only then renames or decrypts it into place, so a non-empty
 * final file marks a finished segment. buildMergeData loads the same cached playlists again to
 * write the local playlist.
 */
package com.valretro.download.core;

import com.alibaba.fastjson.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.ExtXKey;
import com.valretro.download.m3u8.ExtXMap;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import app.util.DownloadUtils;
import app.util.StringUtils;
import downloadconfig.DownloadHandlers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;

/**
 * Type 2: an HLS VOD playlist. A master playlist waits in status "Resolution" until a variant
 * is picked; segments are fetched by DownloadConfig.threadNumber threads, AES-128 ones are
 * decrypted, then the playlist is merged.
 */
public class M3U8Task extends DownloadTask {

    public M3U8Task(DownloadService service, long id) {
        super(service, id);
    }

    /**
     * Returns null when no cache exists for this URL in dir.
     */
    public static M3U8 loadM3u8(String dir, String url) throws IOException {
        File file = new File(dir + StringUtils.md5(url) + ".json");
        if (!file.exists()) {
            return null;
        }
        return JSON.parseObject(FileUtils.readFileToString(file, "utf-8"), M3U8.class);
    }

    public static void saveM3u8(String dir, String url, M3U8 m3u8) throws IOException {
        FileUtils.writeStringToFile(new File(dir + StringUtils.md5(url) + ".json"), JSON.toJSONString(m3u8), "utf-8");
    }

    // 下载并解析播放列表
    M3U8 fetchM3u8(String url) throws Exception {
        File file = new File(taskDir + "tmp.m3u8");
        // The URL returned by downloadFile, not the requested one, is the base passed to
        // M3U8.parse.
        String finalUrl = DownloadUtils.downloadFile(url, plan.getHeader(), file.getAbsolutePath(), null);
        M3U8 m3u8 = M3U8.parse(finalUrl, FileUtils.readFileToString(file, "utf-8"));
        file.delete();
        return m3u8;
    }

    @Override
    protected void download() throws Exception {
        String url = plan.url;
        M3U8 m3u8 = loadM3u8(taskDir, url);
        if (m3u8 == null) {
            m3u8 = fetchM3u8(url);
            saveM3u8(taskDir, url, m3u8);
        }
        if (m3u8.isMaster()) {
            // The variant choice is stored in Plan.extral, and the task cannot go on without one.
            M3U8ResolutionInfo info = plan.getExtralM3U8ResolutionInfo();
            if (info == null) {
                Plan.updateStatus(getPlanId(), "Resolution");
                service.showResolutionNotification(plan);
                service.removeTask(getPlanId(), false);
                return;
            }
            // From here on, url is the variant's URL, and its playlist has a separate cache file.
            url = info.videoUrl;
            m3u8 = loadM3u8(taskDir, url);
            if (m3u8 == null) {
                m3u8 = fetchM3u8(url);
                saveM3u8(taskDir, url, m3u8);
            }
        }
        if (m3u8.isLive()) {
            // The type change stores the variant URL, so the live task reloads the variant rather
            // than the master playlist.
            Plan.changeType(getPlanId(), url, 3);
            service.removeTask(getPlanId(), true);
            return;
        }
        Plan.updateEncryptMethod(getPlanId(), m3u8.getEncryptMethod());
        // A fixed copy is indexed by the workers.
        List<ExtInf> segments = new ArrayList<>(m3u8.EXT_INF_LIST);
        // Segment i gets number sequence + i; with a media sequence of 10 the fourth segment (i =
        // 3) gets 13.
        long sequence = mediaSequence(m3u8);
        segmentCount = segments.size();
        runInPool(threadNumber(), IntStream.range(0, segmentCount).boxed().collect(Collectors.toList()),
                i -> downloadSegment(segments.get(i), sequence + i));
        // A stop during the pool must not go on to merge a partial set.
        checkStopped();
        onReceived(0, true);
        startMerge(buildMergeData(getPlanId(), taskDir));
    }

    // 第一个分片的媒体序号: EXT-X-MEDIA-SEQUENCE, 没有时为 0
    static long mediaSequence(M3U8 m3u8) {
        // A present but non-numeric value makes Long.parseLong throw NumberFormatException.
        return StringUtils.isEmpty(m3u8.EXT_X_MEDIA_SEQUENCE) ? 0 : Long.parseLong(m3u8.EXT_X_MEDIA_SEQUENCE);
    }

    /**
     * Fetches one segment (with its key and EXT-X-MAP first) to taskDir + getFileName(); a
     * segment already there is kept. An AES-128 key without IV decrypts it with its media
     * sequence number as IV.
     */
    void downloadSegment(ExtInf extInf, long sequence) throws Exception {
        checkStopped();
        ExtXMap map = extInf.extXMap;
        // The lock lets segments that share one init segment fetch it only once, since later calls
        // find the file and return early.
        if (map != null) synchronized (this) {
            fetch(map.URI, map.byteRange, map.getByteRangeOffset(), map.getByteRangeLength(), new File(taskDir + map.getFileName()), null);
        }
        ExtXKey key = extInf.extXKey;
        if (key != null && "AES-128".equals(key.METHOD)) {
            synchronized (this) {
                // The key file is named by the MD5 of the key URI and is downloaded at most once
                // under the lock.
                File keyFile = new File(taskDir + StringUtils.md5(key.URI) + ".key");
                if (!keyFile.exists()) {
                    DownloadUtils.downloadFile(key.URI, plan.getHeader(), keyFile.getAbsolutePath(), null);
                }
            }
            if (StringUtils.isEmpty(key.IV)) {
                // A new ExtXKey is built so that the shared key object from the playlist is not
                // changed by parallel segments.
                ExtXKey sequenceKey = new ExtXKey();
                sequenceKey.METHOD = key.METHOD;
                sequenceKey.URI = key.URI;
                // The IV is "0x" plus the sequence as 32 hex digits, zero padded; sequence 13
                // gives 30 zeros followed by "0d".
                sequenceKey.IV = String.format("0x%032x", sequence);
                key = sequenceKey;
            }
        } else {
            // A method other than AES-128, or no key, means the segment is saved as fetched.
            key = null;
        }
        fetch(extInf.url, extInf.byteRange, extInf.getByteRangeOffset(), extInf.getByteRangeLength(), new File(taskDir + extInf.getFileName()), key);
        onSegmentDone();
    }

    private void fetch(String url, String byteRange, long offset, long length, File file, ExtXKey key) throws Exception {
        // A non-empty final file only comes from the rename or the decryption below, so it counts
        // as complete.
        if (file.exists() && file.length() > 0) {
            return;
        }
        Map<String, String> headers = plan.getHeader();
        if (!StringUtils.isEmpty(byteRange)) {
            // The range end is inclusive: offset 100 with length 50 gives bytes=100-149.
            headers.put("Range", "bytes=" + offset + "-" + (offset + length - 1));
        }
        File downloading = new File(file.getAbsolutePath() + "_downloading");
        DownloadUtils.downloadFile(url, headers, downloading.getAbsolutePath(), n -> onReceived(n, false));
        checkStopped();
        if (key != null) {
            // Decryption writes straight to the final file, and the raw download is then removed.
            DownloadHandlers.get().decryptFile(downloading, file, key);
            downloading.delete();
        } else {
            downloading.renameTo(file);
        }
    }

    /**
     * Writes taskDir/video.m3u8 listing the downloaded segments of the task's (picked) playlist.
     */
    public static M3U8MergeData buildMergeData(long id, String dir) throws Exception {
        Plan plan = Plan.getPlan(id);
        // plan.url may be the master playlist; when a variant was picked, its cached playlist is
        // the one to merge.
        M3U8 m3u8 = loadM3u8(dir, plan.url);
        M3U8ResolutionInfo info = plan.getExtralM3U8ResolutionInfo();
        if (m3u8 != null && m3u8.isMaster() && info != null) {
            m3u8 = loadM3u8(dir, info.videoUrl);
        }
        if (m3u8 == null) {
            throw new IOException("m3u8 file not exists");
        }
        return toMergeData(plan, m3u8, dir);
    }

    static M3U8MergeData toMergeData(Plan plan, M3U8 m3u8, String dir) throws IOException {
        M3U8MergeData data = new M3U8MergeData();
        data.plan = plan;
        data.m3u8File = new File(dir + "video.m3u8");
        m3u8.toLocalM3U8File(data.m3u8File, dir);
        // Only the first segment's EXT-X-MAP is used as the init file.
        if (!m3u8.EXT_INF_LIST.isEmpty() && m3u8.EXT_INF_LIST.get(0).extXMap != null) {
            data.initFile = new File(dir + m3u8.EXT_INF_LIST.get(0).extXMap.getFileName());
        }
        return data;
    }
}
