/*
 * Exercises the buttons on a task row against the local server, for a live FLV stream, an HLS
 * master playlist and a DASH manifest with several representations. Tasks are added through the
 * task manager, and their start intent is pumped to the service. Every check rebuilds row 0 from
 * the stored tasks. Every tap idles the looper and pumps again, so the service handles the request
 * before the plan is read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valretro.download.api.DownloadInfo;
import com.velvino.R;
import com.valretro.download.enums.TaskType;
import com.valretro.download.mpd.MPDResolutionInfo;

import java.io.File;

import org.junit.Test;

import res.ViewIds;
import task.TaskManager;

public class TaskRowTest extends DownloadScreenTest {

    /**
     * Adds the task and at once hands its queued intent to the service, returning the task's id.
     */
    private long add(String path, TaskType type) throws Exception {
        DownloadInfo info = new DownloadInfo(null, server.url(path));
        info.taskType = type;
        info.fileName = "video.mp4";
        long id = TaskManager.addTask(host, info);
        pump();
        return id;
    }

    /**
     * Builds a fresh row each call, so it reflects the plan's current state rather than a stale
     * view.
     */
    private boolean shown(int id) {
        return row(0).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Idle first, so the click's posted work runs, then pump, so any service intent it queued is
     * handled before the caller reads the plan.
     */
    private void tap(int id) {
        row(0).findViewById(id).performClick();
        idle();
        pump();
    }

    @Test
    public void rowButtonsPauseStartRestartAndFinishLiveTask() throws Exception {
        // /live.flv has no text registered, so the server streams it without end, at most 1 KiB
        // every 20 ms, keeping the task running until Finish.
        long id = add("/live.flv", TaskType.FLV_Live);
        await(() -> plan(id).fileSize > 0);
        assertEquals("FLV Live", ((TextView) row(0).findViewById(R.id.taskType)).getText().toString());
        assertTrue(shown(ViewIds.btnPause) && shown(ViewIds.btnFinish) && !shown(ViewIds.btnStart));

        // the auto-end switch shows and saves the task's setting
        SwitchCompat autoEnd = row(0).findViewById(ViewIds.switchLiveAutoEnd);
        assertTrue(autoEnd.isChecked() && ((View) autoEnd.getParent()).getVisibility() == View.VISIBLE);
        autoEnd.performClick();
        // The switch writes through at once: the stored liveAutoEnd is 0 without any pump.
        assertEquals(0, plan(id).liveAutoEnd);
        assertFalse(((SwitchCompat) row(0).findViewById(ViewIds.switchLiveAutoEnd)).isChecked());

        tap(ViewIds.btnPause);
        // A paused task is stored with status Failed, and the row swaps Pause for Start.
        assertEquals("Failed", plan(id).status);
        assertTrue(shown(ViewIds.btnStart) && !shown(ViewIds.btnPause));
        // Size at the pause; after Start the await below expects it to grow past this.
        long paused = plan(id).fileSize;

        tap(ViewIds.btnStart);
        assertEquals("Downloading", plan(id).status);
        await(() -> plan(id).fileSize > paused);

        tap(ViewIds.btnRestart);
        assertEquals("Downloading", plan(id).status);
        await(() -> plan(id).fileSize > 0);

        // finish ends the recording and saves what it has
        tap(ViewIds.btnFinish);
        await(() -> "Finish".equals(plan(id).status));
        // Finish leaves a non-empty file at targetUri holding what was recorded so far.
        assertTrue(new File(Uri.parse(plan(id).targetUri).getPath()).length() > 0);
    }

    @Test
    public void resolutionButtonPicksHlsVariantAndTaskGoesOn() throws Exception {
        // Two variants, low.m3u8 at 640x360 and high.m3u8 at 1280x720; only low has a media
        // playlist, with two 2-second segments.
        server.texts.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n");
        server.texts.put("/low.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nlow0.ts\n#EXTINF:2.0,\nlow1.ts\n#EXT-X-ENDLIST\n");
        long id = add("/master.m3u8", TaskType.Automatic);
        // The task waits in Resolution status until a variant is picked.
        await(() -> "Resolution".equals(plan(id).status));
        assertTrue(shown(ViewIds.btnResolution));

        tap(ViewIds.btnResolution);
        // Row 1 of the choice dialog is the 360p variant, as the stored videoUrl confirms.
        choose(1);
        await(() -> server.requested.contains("/low0.ts"));
        assertEquals("Downloading", plan(id).status);
        assertEquals(server.url("/low.m3u8"), plan(id).getExtralM3U8ResolutionInfo().videoUrl);
        // The variant not picked has its playlist left unrequested.
        assertFalse(server.requested.contains("/high.m3u8"));
    }

    @Test
    public void resolutionButtonPicksDashRepresentationsAndTaskGoesOn() throws Exception {
        // $RepresentationID$ expands per representation, so picking v1 fetches v1_init.mp4;
        // 2-second segments over PT4S give two media segments each.
        String template = "<SegmentTemplate initialization=\"$RepresentationID$_init.mp4\" media=\"$RepresentationID$_$Number$.m4s\" duration=\"2\"/>";
        server.texts.put("/multi.mpd", "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT4S\"><Period><AdaptationSet contentType=\"video\">"
                + "<Representation id=\"v1\" height=\"360\">" + template + "</Representation>"
                + "<Representation id=\"v2\" height=\"720\">" + template + "</Representation></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\"><Representation id=\"a1\">" + template + "</Representation>"
                + "</AdaptationSet></Period></MPD>");
        long id = add("/multi.mpd", TaskType.Automatic);
        await(() -> "Resolution".equals(plan(id).status));

        tap(ViewIds.btnResolution);
        // Two dialogs in a row: the first picks the video representation, index 1 being v1 at
        // height 360, the second the audio one, index 0 being a1.
        choose(1);
        choose(0);
        MPDResolutionInfo info = plan(id).getExtralMPDResolutionInfo();
        assertNotNull(info);
        assertEquals("v1", info.videoRepresentationId);
        assertEquals("a1", info.audioRepresentationId);
        await(() -> server.requested.contains("/v1_init.mp4"));
        assertEquals("Downloading", plan(id).status);
        assertFalse(server.requested.contains("/v2_init.mp4"));
    }
}
