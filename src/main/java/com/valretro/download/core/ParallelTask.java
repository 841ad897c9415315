/*
 * Downloads one file in ranges. probeLength asks for byte 0 to learn the total size; when the
 * server gives no usable answer, the whole file goes into a single download. Otherwise the size is
 * split into threadNumber ranges, each kept in taskDir/partN, and only parts shorter than their
 * range are queued for fetchRange. After the pool finishes, the parts are concatenated in order
 * into parallel_downloading, deleted, and the joined file is passed to complete.
 */
package com.valretro.download.core;

import com.valretro.download.component.DownloadService;

import app.util.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

/**
 * Type 4: the file is split into ranges fetched in parallel, then joined. A server without
 * range support gets one plain download.
 */
public final class ParallelTask extends DownloadTask {

    public ParallelTask(DownloadService service, long id) {
        super(service, id);
    }

    @Override
    protected void download() throws Exception {
        File file = new File(taskDir + "parallel_downloading");
        long length = probeLength();
        if (length <= 0) {
            // Progress starts from whatever the output file already holds.
            downloadedBytes = file.length();
            fetchRange(plan.url, file, 0, -1);
            onReceived(0, true);
            complete(file);
            return;
        }
        totalSize = length;
        int count = threadNumber();
        // The part size is rounded up: 10 bytes over 3 threads gives 4, so the ranges are 0-3, 4-7
        // and 8-9.
        long partSize = (length + count - 1) / count;
        List<File> parts = new LinkedList<>();
        List<Callable<Void>> jobs = new LinkedList<>();
        for (long start = 0; start < length; start += partSize) {
            File part = new File(taskDir + "part" + parts.size());
            // The last range is cut at length - 1, so the final part may be shorter.
            long first = start, last = Math.min(length, start + partSize) - 1;
            parts.add(part);
            // Bytes already saved in each part count toward progress before any fetch.
            downloadedBytes += part.length();
            // A part that already holds its full range is not fetched again.
            if (part.length() < last - first + 1) {
                jobs.add(() -> {
                    fetchRange(plan.url, part, first, last);
                    return null;
                });
            }
        }
        runInPool(count, jobs, Callable::call);
        checkStopped();
        onReceived(0, true);
        // Parts are joined in list order, which is range order.
        try (OutputStream out = new FileOutputStream(file)) {
            for (File part : parts) {
                try (InputStream in = new FileInputStream(part)) {
                    IOUtils.copy(in, out);
                }
            }
        }
        for (File part : parts) part.delete();
        complete(file);
    }

    // 用 0-0 区间请求读取总长度, 不支持区间时返回 0
    private long probeLength() throws Exception {
        Map<String, String> headers = plan.getHeader();
        headers.put("Range", "bytes=0-0");
        HttpURLConnection connection = DownloadUtils.openConnection(plan.url, headers);
        try {
            String range = connection.getHeaderField("Content-Range");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL || range == null || !range.contains("/")) {
                return 0;
            }
            return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
        } finally {
            connection.disconnect();
        }
    }
}
