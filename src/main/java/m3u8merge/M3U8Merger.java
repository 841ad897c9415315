/*
 * Merges a downloaded HLS task on a new thread and hands the result to the callback on that
 * thread. DashUtils.finish handles saving, status and the log. The job joins the init file and
 * each segment named in the local playlist, resolved against the playlist's folder, into
 * merged.ts.
 */
package m3u8merge;

import android.content.Context;

import com.valretro.download.api.MergeResult;
import com.valretro.download.m3u8.M3U8MergeData;

import mpdmerge.DashUtils;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * Merges a downloaded HLS task: the init segment and the segments of the local playlist are
 * joined byte for byte into one stream; "hardware" and "software" also remux it into an MP4.
 */
public final class M3U8Merger {

    public static void merge(Context context, M3U8MergeData data, String mode, String audioCodec, Consumer<MergeResult> callback) {
        new Thread(() -> {
            File dir = data.m3u8File.getParentFile();
            StringBuilder log = new StringBuilder("mode=" + mode + ", audioCodec=" + audioCodec + "\n");
            callback.accept(DashUtils.finish(context, data.plan, dir, log, () -> {
                List<File> files = new LinkedList<>();
                if (data.initFile != null) files.add(data.initFile);
                if (data.m3u8File.exists()) {
                    for (String line : FileUtils.readLines(data.m3u8File, "utf-8")) {
                        // Lines starting with # are tags; every other non-empty line is a segment
                        // path.
                        if (!line.isEmpty() && !line.startsWith("#")) files.add(new File(dir, line));
                    }
                }
                File joined = new File(dir, "merged.ts");
                DashUtils.join(files, joined, log);
                // In this mode the joined stream itself is saved. Other modes remux it into an MP4
                // and delete merged.ts.
                if ("without-transcoding".equals(mode)) {
                    return joined;
                }
                File output = new File(dir, "merged.mp4");
                DashUtils.mux(Collections.singletonList(joined), output, log);
                joined.delete();
                return output;
            }));
        }).start();
    }
}
