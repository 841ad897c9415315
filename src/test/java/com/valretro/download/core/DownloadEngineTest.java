/*
 * Runs each kind of download end to end against the local MediaServer. add() saves a Plan and asks
 * TaskController to start it, and pump() hands each intent TaskController sent to the
 * DownloadService by hand. awaitOutput() polls the Plan row until it is finished or failed, then
 * reads the target file. As used here, plan types 1, 4, 2, 5 and 7 are plain, ranged, HLS, DASH
 * and FLV live jobs, and live HLS and DASH jobs later show types 3 and 6. tearDown deletes every
 * plan and waits for task and merge threads to end, because plan ids start at 1 again in the next
 * test.
 */
package com.valretro.download.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.DownloadService;
import com.valretro.download.enums.TaskType;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.util.AppInitializer;
import control.TaskController;
import downloadconfig.DownloadHandlers;
import garvavo.DownloadHelper;
import task.TaskManager;

/**
 * Each download job through DownloadService, TaskController and the tasks, against MediaServer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadEngineTest {
    private Application app;
    private MediaServer server;
    private DownloadService service;
    private File outDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
        // the external folder outlives a test: start without other tests' task folders
        FileUtils.deleteQuietly(new File(DownloadTask.getTaskDir(app, 1)).getParentFile());
        // Installs a handler whose two URL predicates always return false, in place of the one the
        // application registered.
        DownloadHandlers.set(new DownloadHelper(url -> false, url -> false));
        server = new MediaServer();
        // Created directly so that pump() can hand it the intents TaskController sends.
        service = Robolectric.buildService(DownloadService.class).create().get();
        outDir = new File(app.getCacheDir(), "out");
        outDir.mkdirs();
    }

    @After
    public void tearDown() {
        // Deletes every plan the test left, and pump() then delivers the intents this sends to the
        // service.
        for (Plan plan : Plan.getPlanList()) TaskController.delete(app, plan.getId(), false);
        pump();
        // the next test's plan has id 1 again: let this test's task and merge threads end first
        try {
            // The pattern matches frames in this package other than MediaServer, or in the
            // m3u8merge or mpdmerge packages, and the wait ends once no other thread runs such
            // code.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread != Thread.currentThread()
                    && java.util.Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName()
                    .matches("(com\\.valretro\\.download\\.core\\.(?!MediaServer)|m3u8merge\\.|mpdmerge\\.).*"))));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        server.stop();
    }

    /**
     * Builds a plan for a MediaServer path with the given type, an empty header map as JSON and
     * live auto end on, then saves and starts it and returns its id.
     */
    private long add(String path, int type) {
        Plan plan = new Plan();
        plan.url = server.url(path);
        plan.type = type;
        plan.fileName = "out.mp4";
        // Output goes to outDir as a file URI, and a second task with the same name gets "out
        // (1).mp4" there.
        plan.location = Uri.fromFile(outDir).toString();
        plan.headers = JSON.toJSONString(new HashMap<String, String>());
        plan.liveAutoEnd = 1;
        AppInitializer.save(plan);
        TaskController.start(app, plan.getId());
        return plan.getId();
    }

    // 把 TaskController 发出的 Intent 交给服务
    private void pump() {
        // Drains every intent started since the last call, so each start, pause, finish or delete
        // reaches the service in order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 0);
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Each wait gets 20 seconds, and intents are pumped on every 50 ms poll so tasks that send
        // new intents keep moving.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(50);
        }
    }

    private String status(long id) {
        Plan plan = Plan.getPlan(id);
        return plan == null ? null : plan.status;
    }

    private byte[] awaitOutput(long id) throws Exception {
        // Waits for either end state so a failure ends the wait at once, and the assertion then
        // shows plan.remark as its message.
        await(() -> "Finish".equals(status(id)) || "Failed".equals(status(id)));
        Plan plan = Plan.getPlan(id);
        assertEquals(plan.remark, "Finish", plan.status);
        return FileUtils.readFileToByteArray(new File(Uri.parse(plan.targetUri).getPath()));
    }

    private static byte[] data(String name) {
        // These segments are served as 1000 bytes each, which the size checks below rely on.
        return MediaServer.data(name, 1000);
    }

    @Test
    public void downloadsPlainFile() throws Exception {
        long id = add("/file.bin", 1);
        assertArrayEquals(MediaServer.data("file.bin", 300 * 1024), awaitOutput(id));
        assertEquals("100%", Plan.getPlan(id).progressText);
        assertEquals(new File(outDir, "out.mp4").getPath(), Uri.parse(Plan.getPlan(id).targetUri).getPath());
        // 同名的第二个任务另取一个名字, 两个文件都保留
        long second = add("/vod.m3u8", 2);
        assertArrayEquals(MediaServer.join(data("a0.ts"), data("a1.ts"), data("a2.ts")), awaitOutput(second));
        assertEquals(new File(outDir, "out (1).mp4").getPath(), Uri.parse(Plan.getPlan(second).targetUri).getPath());
        // Reading the first task's file again shows the second download with the same name left it
        // intact.
        assertArrayEquals(MediaServer.data("file.bin", 300 * 1024), awaitOutput(id));
    }

    @Test
    public void downloadsRangesInParallel() throws Exception {
        long id = add("/file.bin", 4);
        assertArrayEquals(MediaServer.data("file.bin", 300 * 1024), awaitOutput(id));
        // More than two range requests means the file came in several parts.
        assertTrue(server.rangeRequests.get() > 2);
    }

    @Test
    public void mergesHlsVod() throws Exception {
        long id = add("/vod.m3u8", 2);
        assertArrayEquals(MediaServer.join(data("a0.ts"), data("a1.ts"), data("a2.ts")), awaitOutput(id));
        // The task folder still has its "log" file after the HLS merge.
        assertTrue(new File(DownloadTask.getTaskDir(app, id) + "log").exists());
    }

    @Test
    public void decryptsAes128Hls() throws Exception {
        long id = add("/aes.m3u8", 2);
        assertArrayEquals(MediaServer.join(data("e0.ts"), data("e1.ts")), awaitOutput(id));
        // The plan records the encryption method found in the playlist.
        assertEquals("AES-128", Plan.getPlan(id).m3u8EncryptMethod);
        long noIv = add("/aes-noiv.m3u8", 2);
        assertArrayEquals(MediaServer.join(data("n5.ts"), data("n6.ts")), awaitOutput(noIv));
    }

    @Test
    public void masterPlaylistWaitsForResolution() throws Exception {
        long id = add("/master.m3u8", 2);
        // A master playlist stops the task in "Resolution" until a variant is chosen.
        await(() -> "Resolution".equals(status(id)));
        Plan plan = Plan.getPlan(id);
        M3U8ResolutionInfo info = new M3U8ResolutionInfo();
        // Takes the second stream entry of the master playlist, stores it in the plan's extra data
        // and starts the task again, so the output is that variant's two segments.
        info.videoUrl = M3U8Task.loadM3u8(DownloadTask.getTaskDir(app, id), plan.url).EXT_X_STREAM_INF_LIST.get(1).url;
        plan.setExtralM3U8ResolutionInfo(info);
        Plan.updateExtral(id, plan.extral);
        TaskController.start(app, id);
        assertArrayEquals(MediaServer.join(data("l0.ts"), data("l1.ts")), awaitOutput(id));
    }

    @Test
    public void mergesDashSegmentTemplate() throws Exception {
        long id = add("/tpl.mpd", 5);
        assertArrayEquals(MediaServer.join(data("v_init.mp4"), data("v_1.m4s"), data("v_2.m4s"), data("v_3.m4s")),
                awaitOutput(id));
    }

    @Test
    public void muxesDashSegmentListTracks() throws Exception {
        // This is the folder for plan id 1, which this test's plan gets, as asserted below, and
        // the fake tracks are registered before the task writes the merged files.
        File dir = new File(DownloadTask.getTaskDir(app, 1));
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // ShadowMediaExtractor reports one video track with this data for merged_video.mp4 and one
        // audio track for merged_audio.mp4, and the expected output is video then audio.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(dir, "merged_video.mp4").getAbsolutePath()), video, data("v"));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(dir, "merged_audio.mp4").getAbsolutePath()), audio, data("a"));
        long id = add("/list.mpd", 5);
        assertEquals(1, id);
        assertArrayEquals(MediaServer.join(data("v"), data("a")), awaitOutput(id));
        // Three 1000-byte video segments were merged before the mux.
        assertEquals(3000, new File(dir, "merged_video.mp4").length());
    }

    @Test
    public void recordsHlsLiveUntilFinish() throws Exception {
        long id = add("/live.m3u8", 2);
        File dir = new File(DownloadTask.getTaskDir(app, id));
        // finish once a segment is in that the row, updated once a second, does not count yet
        await(() -> Plan.getPlan(id).type == 3 && Plan.getPlan(id).fileSize >= 3000
                && dir.list((d, name) -> name.endsWith(".ts")).length * 1000 > Plan.getPlan(id).fileSize);
        // Finishing ends the recording, and the output must then be whole segments whose length
        // matches the plan's fileSize.
        TaskController.finish(app, id);
        byte[] output = awaitOutput(id);
        // At least three 1000-byte segments and no partial segment.
        assertTrue(output.length >= 3000 && output.length % 1000 == 0);
        assertEquals(output.length, Plan.getPlan(id).fileSize);
    }

    @Test
    public void recordsFlvLiveUntilStreamEnds() throws Exception {
        // auto end: the stream sends 1000 bytes and closes within the first second
        long id = add("/live.flv", 7);
        assertArrayEquals(data("live.flv"), awaitOutput(id));
        assertEquals(1000, Plan.getPlan(id).fileSize);
    }

    @Test
    public void recordsDashLiveUntilFinish() throws Exception {
        long id = add("/live.mpd", 5);
        // the merge leaves out segments still downloading: finish once the init and two segments are in
        await(() -> Plan.getPlan(id).type == 6 && new File(DownloadTask.getTaskDir(app, id)).list((d, name) -> name.endsWith("_init.m4s")).length == 1
                && new File(DownloadTask.getTaskDir(app, id)).list((d, name) -> name.matches(".*_live\\d+\\.m4s")).length >= 2);
        TaskController.finish(app, id);
        byte[] output = awaitOutput(id);
        // The output must start with the 1000-byte init segment.
        assertArrayEquals(data("init.m4s"), java.util.Arrays.copyOf(output, 1000));
        assertTrue(output.length >= 3000);
        assertTrue(Plan.getPlan(id).fileSize > 0);
    }

    @Test
    public void recordsEachSegmentOfAWideDashLiveWindowOnce() throws Exception {
        // 41 segments a window: the second poll lists the init and most segments again
        long id = add("/live.mpd?r=40", 5);
        File dir = new File(DownloadTask.getTaskDir(app, id));
        // More than 41 segment files means a second window listing has been processed.
        await(() -> Plan.getPlan(id).type == 6 && dir.list((d, name) -> name.matches(".*_live\\d+\\.m4s")).length > 41);
        TaskController.pause(app, id);
        pump();
        java.util.List<String> lines = FileUtils.readLines(new File(dir, "mpd.json"), "utf-8");
        // Every line of mpd.json must be unique, so no segment was recorded twice across
        // overlapping windows.
        assertEquals(lines.size(), new java.util.HashSet<>(lines).size());
    }

    @Test
    public void pausesAndStartsAgain() throws Exception {
        long id = add("/slow.bin", 1);
        // Waits until more than 4 KB is in before pausing.
        await(() -> Plan.getPlan(id).fileSize > 4096);
        TaskController.pause(app, id);
        pump();
        // A paused task reports the "Failed" status.
        assertEquals("Failed", status(id));
        TaskController.start(app, id);
        assertArrayEquals(MediaServer.data("slow.bin", 64 * 1024), awaitOutput(id));
        // The restarted task made range requests and still produced the whole file.
        assertTrue(server.rangeRequests.get() > 0);
    }

    @Test
    public void repeatedOrDeletedStartKeepsOtherTasksRunning() throws Exception {
        long id = add("/slow.bin", 1);
        pump();
        // A second start of a running task and a start for an id with no plan must neither stop
        // the service nor break the running download.
        TaskController.start(app, id);
        pump();
        assertFalse(shadowOf(service).isStoppedBySelf());
        TaskController.start(app, id + 1);
        pump();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertArrayEquals(MediaServer.data("slow.bin", 64 * 1024), awaitOutput(id));
    }

    @Test
    public void deletesTaskWithFile() throws Exception {
        long id = add("/file.bin", 1);
        awaitOutput(id);
        File output = new File(Uri.parse(Plan.getPlan(id).targetUri).getPath());
        TaskController.delete(app, id, true);
        pump();
        assertNull(Plan.getPlan(id));
        assertFalse(output.exists());
        assertFalse(new File(DownloadTask.getTaskDir(app, id)).exists());
    }

    @Test
    public void showsProgressAndSpeedWhileRunning() throws Exception {
        long id = add("/slow.bin", 1);
        // A speed above zero means a progress update has run, so the status is "Downloading" and
        // the progress text is a whole percentage.
        await(() -> Plan.getPlan(id).speed > 0);
        Plan plan = Plan.getPlan(id);
        assertEquals("Downloading", plan.status);
        assertTrue(plan.progressText, plan.progressText.matches("\\d+%"));
    }

    @Test
    public void addTaskTypesPlanFromTaskTypeAndUrl() {
        // Each URL is paired with a TaskType and the plan type it must give. Automatic with .m3u8
        // gives 2, null with .mpd gives 5, Automatic with parallel set (third entry only) gives 4,
        // other Automatic gives 1, and TS_Live gives 8.
        String[] urls = {"/v.m3u8?t=1", "/v.mpd", "/big.bin", "/v.bin", "/x"};
        TaskType[] types = {TaskType.Automatic, null, TaskType.Automatic, TaskType.Automatic, TaskType.TS_Live};
        int[] expected = {2, 5, 4, 1, 8};
        for (int i = 0; i < urls.length; i++) {
            DownloadInfo info = new DownloadInfo(null, "http://127.0.0.1:1" + urls[i]);
            info.taskType = types[i];
            // Only the third entry asks for parallel download, which is what turns "/big.bin" into
            // type 4 while "/v.bin" stays 1.
            info.parallel = i == 2;
            Plan plan = Plan.getPlan(TaskManager.addTask(app, info));
            assertEquals(urls[i], expected[i], plan.type);
            // The Referer header is the URL's scheme, host and port with a trailing slash.
            assertEquals("http://127.0.0.1:1/", plan.getHeader().get("Referer"));
            // addTask also sends one "Start" intent to the service per task.
            assertEquals("Start", shadowOf(app).getNextStartedService().getStringExtra("action"));
        }
    }
}
