/*
 * Merges a downloaded DASH task and holds the helpers that HLS merging also uses. merge reads the
 * saved MPD with dom4j and joins each AdaptationSet's files into merged_<contentType>.mp4; when
 * there is more than one track, it muxes them into merged.mp4. finish wraps any merge job: it runs
 * the job, saves the output for the plan, writes the log file and sets the plan status. join
 * concatenates files, and mux copies samples through MediaExtractor and MediaMuxer.
 */
package mpdmerge;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.valretro.download.api.MergeResult;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;
import com.valretro.download.mpd.MPDMergeData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Merges a downloaded DASH task: each track's init and segments are joined byte for byte, and
 * separate video and audio tracks are muxed into one MP4 with MediaExtractor and MediaMuxer.
 * Segments are not transcoded, whatever the mode.
 */
public final class DashUtils {

    public static void merge(Context context, MPDMergeData data, String mode, String audioCodec, Consumer<MergeResult> callback) {
        // The whole merge runs on a new thread, and the callback is invoked on that thread.
        new Thread(() -> {
            File dir = data.mpdFile.getParentFile();
            StringBuilder log = new StringBuilder("mode=" + mode + ", audioCodec=" + audioCodec + "\n");
            callback.accept(finish(context, data.plan, dir, log, () -> {
                List<File> tracks = new LinkedList<>();
                Document document = new SAXReader().read(data.mpdFile);
                // Only the first Period and the first Representation of each AdaptationSet are
                // read. If an element is missing, the resulting exception is caught by finish and
                // the plan fails.
                for (Element adaptationSet : document.getRootElement().element("Period").elements("AdaptationSet")) {
                    List<File> files = new LinkedList<>();
                    for (Element segmentList : adaptationSet.element("Representation").elements("SegmentList")) {
                        for (Element element : segmentList.elements()) {
                            boolean init = "Initialization".equals(element.getName());
                            // Paths are relative to the MPD's folder: Initialization uses
                            // sourceURL and every other child uses media.
                            File file = new File(dir, element.attributeValue(init ? "sourceURL" : "media"));
                            // 直播会重复记录初始化分片, 只保留第一个
                            if (!init || !files.contains(file)) files.add(file);
                        }
                    }
                    // A set without contentType gives the file name merged_null.mp4.
                    File track = new File(dir, "merged_" + adaptationSet.attributeValue("contentType") + ".mp4");
                    join(files, track, log);
                    tracks.add(track);
                }
                // A single track, such as audio only, is returned as is without going through
                // MediaMuxer.
                if (tracks.size() == 1) {
                    return tracks.get(0);
                }
                File output = new File(dir, "merged.mp4");
                mux(tracks, output, log);
                return output;
            }));
        }).start();
    }

    public interface MergeJob {
        /**
         * Any exception thrown here is caught by finish and marks the plan Failed.
         */
        File run() throws Exception;
    }

    /**
     * Runs a merge job, saves its file to the Plan's location, sets the Plan's status and writes
     * the log to dir/log.
     */
    public static MergeResult finish(Context context, Plan plan, File dir, StringBuilder log, MergeJob job) {
        MergeResult result = new MergeResult();
        try {
            File output = job.run();
            DownloadTask.saveToLocation(context, plan, output);
            // The file is deleted only after saveToLocation returns. If saving throws, the file
            // stays and the task is marked failed.
            output.delete();
            log.append("saved to ").append(plan.targetUri).append("\n");
            result.success = true;
        } catch (Exception e) {
            log.append("merge failed: ").append(e).append("\n");
            Plan.updateRemark(plan.getId(), "merge failed: " + e.getMessage());
        }
        try {
            // The log is written whether or not the merge succeeded, and a failed write does not
            // change the result.
            FileUtils.writeStringToFile(new File(dir, "log"), log.toString(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The status is set last, after the log file has been written.
        Plan.updateStatus(plan.getId(), result.success ? "Finish" : "Failed");
        return result;
    }

    // 按顺序拼接文件
    public static void join(List<File> files, File output, StringBuilder log) throws IOException {
        // An empty list is an error, so no empty output file is produced.
        if (files.isEmpty()) throw new IOException("no segments");
        // The output is truncated and then written in list order. An unreadable input aborts with
        // IOException and leaves a partial file.
        try (OutputStream out = new FileOutputStream(output)) {
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
            }
        }
        log.append("joined ").append(files.size()).append(" files into ").append(output.getName())
                .append(" (").append(output.length()).append(" bytes)\n");
    }

    /**
     * Copies every audio and video track of the inputs, sample by sample, into one MP4.
     */
    public static void mux(List<File> inputs, File output, StringBuilder log) throws IOException {
        // All tracks must be added before start(), so every input is opened first.
        MediaMuxer muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        List<MediaExtractor> extractors = new LinkedList<>();
        List<int[]> trackMaps = new LinkedList<>();
        try {
            for (File input : inputs) {
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(input.getAbsolutePath());
                // Maps each extractor track to its muxer track, or to -1 if it is neither audio
                // nor video. Example: input one [video, subtitle] becomes [0, -1], and input two
                // [audio] becomes [1].
                int[] trackMap = new int[extractor.getTrackCount()];
                for (int i = 0; i < trackMap.length; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    trackMap[i] = -1;
                    if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                        extractor.selectTrack(i);
                        trackMap[i] = muxer.addTrack(format);
                        log.append("track ").append(mime).append(" from ").append(input.getName()).append("\n");
                    }
                }
                extractors.add(extractor);
                trackMaps.add(trackMap);
            }
            muxer.start();
            // A single buffer of 4 * 1024 * 1024 bytes is reused for every sample.
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Inputs are written one after another, not interleaved: every sample of the first
            // file, then the second.
            for (int e = 0; e < extractors.size(); e++) {
                MediaExtractor extractor = extractors.get(e);
                do {
                    buffer.clear();
                    int size = extractor.readSampleData(buffer, 0);
                    // A negative size means the extractor has no samples left on its selected
                    // tracks.
                    if (size < 0) break;
                    // Only selected tracks yield samples, so this index is a real muxer track, not
                    // -1.
                    int track = trackMaps.get(e)[extractor.getSampleTrackIndex()];
                    // Offset 0 because readSampleData fills the buffer from position 0. Time and
                    // flags are copied from the source sample.
                    info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    muxer.writeSampleData(track, buffer, info);
                } while (extractor.advance());
            }
            muxer.stop();
            log.append("muxed into ").append(output.getName()).append("\n");
        } finally {
            // Runs even when muxing throws, so the muxer and every opened extractor are released.
            muxer.release();
            for (MediaExtractor extractor : extractors) extractor.release();
        }
    }
}
