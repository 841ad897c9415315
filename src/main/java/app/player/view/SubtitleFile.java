/*
 * Parses SRT-style subtitle text from a Uri into a list of cues and writes them back out, shifted
 * by an adjustable offset. parse walks the lines, keeping the latest "-->" line as the pending
 * timeline and collecting text lines after it. Each blank line, and the end of input, turns the
 * pending timeline and text into a Cue. toString numbers the cues from 1 and adds offsetMillis to
 * every start and end time.
 */
package app.player.view;

import android.content.Context;
import android.net.Uri;

import app.util.FileUtils2;
import app.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SubtitleFile {
    private long offsetMillis = 0;
    /**
     * Cues are kept in file order; parse does not sort them or check that they overlap.
     */
    private List<Cue> cues = new LinkedList<>();

    public static class Cue {
        public long startTime;
        public long endTime;
        public String text;
    }

    // 校正时间轴
    public void setOffset(long offsetMillis) {
        // Applied only when the cues are written out; the stored start and end times stay
        // unchanged.
        this.offsetMillis = offsetMillis;
    }

    public static SubtitleFile parse(Context context, Uri uri) throws IOException {
        SubtitleFile file = new SubtitleFile();
        String content = FileUtils2.readText(context, uri);
        // Removing carriage returns lets CRLF files split on the same newline as LF files.
        content = content.replace("\r", "");
        // The same pattern and default time zone are used in toString, so times read here print
        // back unchanged before the offset.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
        String timeline = null;
        StringBuilder sb = new StringBuilder();
        // The limit keeps trailing empty strings, so a final blank line still triggers a flush.
        for (String line : content.split("\n", Integer.MAX_VALUE)) {
            if (StringUtils.isEmpty(line)) {
                // 空行，将timeline，text添加到字幕表中
                try {
                    // A blank line with no collected text leaves the pending timeline in place, so
                    // text after it still joins that timeline.
                    if (!StringUtils.isEmpty(timeline) && sb.length() > 0) {
                        // Example: "00:00:01,500 --> 00:00:03,000" splits into two parts, each
                        // trimmed before parsing. A line with no end time makes pair[1] throw,
                        // which the catch below handles.
                        String[] pair = timeline.split("-->");
                        Cue cue = new Cue();
                        cue.text = sb.toString();
                        cue.startTime = sdf.parse(pair[0].trim()).getTime();
                        cue.endTime = sdf.parse(pair[1].trim()).getTime();
                        file.cues.add(cue);
                        timeline = null;
                        sb.setLength(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // a cue whose timeline does not parse is dropped, not merged into the next one
                    timeline = null;
                    sb.setLength(0);
                }
                continue;
            }
            line = line.trim();
            // A new timeline replaces any pending one; cue numbers before it are skipped because
            // no timeline is pending at that point.
            if (line.contains("-->")) {
                timeline = line;
                continue;
            }
            // 添加到字幕中
            if (!StringUtils.isEmpty(timeline)) {
                // 是否是多行
                if (sb.length() > 0) {
                    // Lines of multi-line text are joined with "\n".
                    sb.append("\n");
                    line = line.trim();
                }
                sb.append(line);
            }
        }
        try {
            // Flushes a last cue when the input does not end with a blank line.
            if (!StringUtils.isEmpty(timeline) && sb.length() > 0) {
                String[] pair = timeline.split("-->");
                Cue cue = new Cue();
                cue.text = sb.toString();
                cue.startTime = sdf.parse(pair[0].trim()).getTime();
                cue.endTime = sdf.parse(pair[1].trim()).getTime();
                file.cues.add(cue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS");
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (Cue cue : cues) {
            sb.append(i).append("\n");
            // Example: a cue starting at 1,500 with offset 2,000 prints as 00:00:03,500; a
            // negative offset moves cues earlier.
            sb.append(sdf.format(new Date(cue.startTime + offsetMillis)));
            sb.append(" --> ");
            sb.append(sdf.format(new Date(cue.endTime + offsetMillis)));
            sb.append("\n").append(cue.text).append("\n\n");
            i++;
        }
        return sb.toString();
    }
}
