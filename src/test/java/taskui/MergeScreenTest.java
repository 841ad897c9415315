/*
 * Robolectric test of the merge screens for an m3u8 download, built on DownloadScreenTest's
 * helpers. It stores a failed Plan, writes its playlist and one file per segment into the task
 * directory, then moves from the mode screen into two detail screens. A merge without transcoding
 * joins the segment files byte for byte. A hardware remux of non-media bytes fails and leads to a
 * log screen whose text can be copied.
 */
package taskui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3U8Task;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.juicer.view.JListView;

import activitybase.BaseActivity;
import app.ui.DownloadScreenTest;
import app.util.AppInitializer;
import garvavo.ViewIds;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MergeScreenTest extends DownloadScreenTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        TextView text = dialog().findViewById(resourceids.R.id.tv_debug);
        // When the latest dialog has no tv_debug view, this gives an empty string, so the
        // startsWith polls simply stay false.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void modeScreenAndTaskDetailForceMergeAndShowItsLog() throws Exception {
        String url = "http://127.0.0.1:9/v.m3u8";
        File out = new File(app.getCacheDir(), "out");
        out.mkdirs();
        Plan plan = new Plan();
        plan.url = url;
        plan.type = 2;
        plan.fileName = "joined.ts";
        // Starts as Failed; the forced merge below is expected to change it to Finish.
        plan.status = "Failed";
        plan.location = Uri.fromFile(out).toString();
        AppInitializer.save(plan);
        long id = plan.getId();
        String dir = DownloadTask.getTaskDir(app, id);
        M3U8 m3u8 = M3U8.parse(url, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\ns0.ts\n#EXTINF:2.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        M3U8Task.saveM3u8(dir, url, m3u8);
        // Each segment file holds its own URL as text, so the merged result must be s0's URL
        // followed by s1's.
        for (ExtInf inf : m3u8.EXT_INF_LIST) FileUtils.writeStringToFile(new File(dir + inf.getFileName()), inf.url, "utf-8");

        ModeSelectActivity.start(host, id);
        BaseActivity mode = started(host);
        tap(mode, "Without transcoding");
        BaseActivity detail = started(mode);
        assertEquals("without-transcoding", text(detail, ViewIds.typeText));
        assertEquals(dir, text(detail, ViewIds.downloadDirText));
        assertEquals(3, ((JListView) detail.findViewById(ViewIds.fileList)).getAdapter().getCount());
        tap(detail, "Audio codec");
        // In the without-transcoding mode, picking an audio codec is refused with a toast.
        assertEquals("not support", ShadowToast.getTextOfLatestToast());

        tap(detail, "Force merge");
        await(() -> dialogText().startsWith("Merge finish"));
        assertEquals("Finish", Plan.getPlan(id).status);
        File merged = new File(Uri.parse(Plan.getPlan(id).targetUri).getPath());
        assertEquals(url.replace("v.m3u8", "s0.ts") + url.replace("v.m3u8", "s1.ts"), FileUtils.readFileToString(merged, "utf-8"));

        // a remux of bytes that are no media fails, and the screen offers the merge log
        tap(mode, "Hardware");
        BaseActivity hardware = started(mode);
        tap(hardware, "Audio codec");
        // Option 1 sets the audio codec to aac, as the next line checks.
        choose(1);
        assertEquals("aac", text(hardware, ViewIds.audioCodecText));
        tap(hardware, "Force merge");
        await(() -> dialogText().startsWith("Merge failed, go to see logs?"));
        confirm();
        BaseActivity log = started(hardware);
        String shown = text(log, ViewIds.logText);
        // The log begins with the chosen mode and codec and contains the failure message.
        assertTrue(shown, shown.startsWith("mode=hardware, audioCodec=aac") && shown.contains("merge failed"));
        tap(log, "Copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
