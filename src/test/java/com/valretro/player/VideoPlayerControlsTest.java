/*
 * Exercises the player's controls and gestures under Robolectric: time bar scrubbing, playlist
 * navigation and cycle modes, moving on at the end of local, HLS and DASH items, the speed sheet,
 * scale and mute, lock, fullscreen, A-B repeat, and swipe and pinch gestures. Each test builds a
 * playlist with open, which passes a VideoPlayerSetting and the list as JSON. setUp makes the
 * setting fresh, and a test may change it before calling open. Remote items come from the
 * MediaServer, whose request log shows which item loaded. localVideo gives a file whose 60 s
 * duration is registered with the shadow metadata retriever. Playback ends are reached by moving
 * the looper clock with idleFor or by running tasks one at a time.
 */
package com.valretro.player;

import static com.valretro.player.PlayerTestSupport.click;
import static com.valretro.player.PlayerTestSupport.idle;
import static com.valretro.player.PlayerTestSupport.launch;
import static com.valretro.player.PlayerTestSupport.player;
import static com.valretro.player.PlayerTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.velvino.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The player's controls and touch gestures. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerControlsTest {

    private PlayerTestSupport.MediaServer server;
    private VideoPlayerSetting setting;

    @Before
    public void setUp() throws Exception {
        server = new PlayerTestSupport.MediaServer();
        // Tests that need another mode change this setting before calling open, the one place it
        // is read.
        setting = VideoPlayerSetting.getDefault();
    }

    @After
    public void tearDown() {
        server.close();
        // Undoes the time zone set by abRepeatSeeksBackToA; passing null makes the JVM use its own
        // default again.
        TimeZone.setDefault(null);
    }

    private Activity open(String... urls) {
        List<PlayListItem> list = new ArrayList<>();
        for (String url : urls) {
            PlayListItem item = new PlayListItem();
            item.title = url;
            item.videoUri = url;
            list.add(item);
        }
        // The list goes in as JSON with index 0, so every test starts on its first URL.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("playList", JSON.toJSONString(list)).putExtra("playListIndex", 0)
                .putExtra("setting", setting);
        return launch(intent).get();
    }

    /** A local video of 60 s, as the platform's metadata retriever reports it. */
    private String localVideo() throws Exception {
        File file = File.createTempFile("video", ".mp4");
        // Three bytes are enough, since the duration comes from the metadata registered below and
        // not from the file.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.fromFile(file);
        // The metadata is registered under the same file URI that is returned, so a lookup with
        // that URI finds 60000 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return uri.toString();
    }

    @Test
    public void timeBarScrubPausesSeeksAndPlaysAgain() throws Exception {
        Activity activity = open(localVideo());
        ExoPlayer player = player(activity);
        DefaultTimeBar timeBar = activity.findViewById(R.id.time_bar);
        float width = timeBar.getWidth();

        // Pressing the bar pauses playback while the drag lasts.
        touch(timeBar, MotionEvent.ACTION_DOWN, width / 2, 1);
        assertFalse(player.isPlaying());
        // The 60000 ms duration is spread over the bar's width, so three quarters of it gives 0.75
        // × 60000 = 45000 ms.
        touch(timeBar, MotionEvent.ACTION_MOVE, width * 3 / 4, 1);
        assertEquals(45000, player.getCurrentPosition());
        touch(timeBar, MotionEvent.ACTION_UP, width * 3 / 4, 1);
        // Lifting the finger plays again.
        assertTrue(player.isPlaying());
    }

    @Test
    public void tapOnAPausedLocalVideoLeavesItPaused() throws Exception {
        Activity activity = open(localVideo());
        View view = activity.findViewById(R.id.player_view);
        player(activity).pause();
        // A tap in the middle of a paused local video must not toggle playback.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        assertFalse(player(activity).isPlaying());
    }

    @Test
    public void nextAndPreviousFollowTheCycleMode() {
        // Three remote items, so every switch shows up in the request log and lastPath names the
        // current item.
        Activity activity = open(server.url("/a.mp4"), server.url("/b.mp4"), server.url("/c.mp4"));
        // None: stops at both ends
        click(activity, R.id.previous_button);
        assertEquals("/a.mp4", server.lastPath());
        click(activity, R.id.next_button);
        click(activity, R.id.next_button);
        click(activity, R.id.next_button);
        assertEquals("/c.mp4", server.lastPath());
        // Cycle: wraps at both ends
        click(activity, R.id.cycle_mode_button);
        click(activity, R.id.next_button);
        assertEquals("/a.mp4", server.lastPath());
        click(activity, R.id.previous_button);
        assertEquals("/c.mp4", server.lastPath());
        // Single: the same item again
        click(activity, R.id.cycle_mode_button);
        // Counting requests shows that Single reloads the item rather than ignoring the click:
        // there is one more request, to the same path.
        int requests = server.paths.size();
        click(activity, R.id.next_button);
        assertEquals(requests + 1, server.paths.size());
        assertEquals("/c.mp4", server.lastPath());
        // the playlist drawer plays the tapped row
        click(activity, R.id.playlist_button);
        // Row 1 of the drawer is the second item, "/b.mp4".
        PlayerTestSupport.choose(1);
        assertEquals("/b.mp4", server.lastPath());
        // Random: some item of the list
        click(activity, R.id.cycle_mode_button);
        click(activity, R.id.next_button);
        // Random's pick can't be predicted, so only the shape of the path is checked.
        assertTrue(server.lastPath().matches("/[abc]\\.mp4"));
    }

    @Test
    public void playbackEndPlaysTheNextItemWhenCycling() throws Exception {
        // With Cycle, reaching the end of the first item starts the next one.
        setting.cycleMode = VideoPlayerSetting.CycleMode_Cycle;
        open(localVideo(), server.url("/b.mp4"));
        // The local file is not fetched over HTTP, so the log stays empty until the second item
        // loads.
        assertTrue(server.paths.isEmpty());
        // 61 s of looper time runs past the 60 s duration registered for the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("/b.mp4", server.lastPath());
    }

    @Test
    public void hlsAndDashVodLastTheirPlaylistAndEnd() {
        // A master playlist points to a media playlist of two 4 s segments with an end tag, which
        // makes an 8000 ms VOD. The DASH manifest below is static with PT12S, which is 12000 ms.
        server.bodies.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nvod/v.m3u8\n");
        server.bodies.put("/vod/v.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\ns1.ts\n#EXT-X-ENDLIST\n");
        server.bodies.put("/b.mpd", "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"></MPD>");
        setting.cycleMode = VideoPlayerSetting.CycleMode_Cycle;
        Activity activity = open(server.url("/master.m3u8"), server.url("/b.mpd"), server.url("/c.mp4"));
        assertEquals(8000, player(activity).getContentDuration());

        // 9 s runs past the HLS item's 8 s, so the DASH item loads next; then 13 s runs past its
        // 12 s and the mp4 loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("/b.mpd", server.lastPath());
        assertEquals(12000, player(activity).getContentDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("/c.mp4", server.lastPath());
    }

    @Test
    public void speedSheetSetsAndResetsTheSpeed() {
        Activity activity = open(server.url("/a.mp4"));
        click(activity, R.id.speed_button);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SeekBar bar = sheet.findViewById(R.id.speed_seek_bar);

        // Progress counts tenths of the speed: 15 gives 1.5 here, and 20 gives 2 in the
        // double-speed test.
        bar.setProgress(15);
        assertEquals(1.5f, player(activity).getPlaybackParameters().speed, 0);
        assertEquals("1.5x", ((TextView) activity.findViewById(R.id.speed_button)).getText().toString());
        sheet.findViewById(R.id.speed_reset).performClick();
        assertEquals(1f, player(activity).getPlaybackParameters().speed, 0);
    }

    @Test
    public void playingAtDoubleSpeedReachesTheEnd() throws Exception {
        Activity activity = open(localVideo());
        ExoPlayer player = player(activity);
        click(activity, R.id.exo_play_pause);
        // One millisecond before the 60000 ms end.
        player.seekTo(59999);
        click(activity, R.id.speed_button);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.speed_seek_bar)).setProgress(20);

        // one task at a time: an end check that reposts itself at 0 ms would hang an idle()
        activity.findViewById(R.id.exo_play_pause).performClick();
        // Runs at most 100 single tasks and stops as soon as the player reports STATE_ENDED.
        for (int i = 0; i < 100 && player.getPlaybackState() != ExoPlayer.STATE_ENDED; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(ExoPlayer.STATE_ENDED, player.getPlaybackState());
    }

    @Test
    public void scaleCyclesFitFillCropAndMuteToggles() {
        Activity activity = open(server.url("/a.mp4"));
        StyledPlayerView view = activity.findViewById(R.id.player_view);
        ExoPlayer player = player(activity);

        // Each click moves to the next mode. The first gives fill with scale-to-fit, the second
        // gives scale-to-fit-with-cropping, and the third returns to fit with scale-to-fit,
        // closing the cycle.
        click(activity, R.id.scale_button);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player.getVideoScalingMode());
        click(activity, R.id.scale_button);
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player.getVideoScalingMode());
        click(activity, R.id.scale_button);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player.getVideoScalingMode());

        // The volume button switches between 0 and 1.
        click(activity, R.id.volume_button);
        assertEquals(0f, player.getVolume(), 0);
        click(activity, R.id.volume_button);
        assertEquals(1f, player.getVolume(), 0);
    }

    @Test
    public void lockHidesControlsAndHoldsTouchesAndBack() {
        Activity activity = open(server.url("/a.mp4"));
        View playerView = activity.findViewById(R.id.player_view);
        float x = playerView.getWidth() / 2f, y = playerView.getHeight() / 2f;
        player(activity).pause();
        // Playback is paused so that any seek caused by the swipe below would show as a change of
        // position.
        long position = player(activity).getCurrentPosition();

        click(activity, R.id.lock_button);
        assertEquals(View.GONE, activity.findViewById(R.id.controls_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locked_layout).getVisibility());
        // A 300 px horizontal swipe, which must not seek while the controls are locked.
        touch(playerView, MotionEvent.ACTION_DOWN, x, y);
        touch(playerView, MotionEvent.ACTION_MOVE, x + 300, y);
        touch(playerView, MotionEvent.ACTION_UP, x + 300, y);
        assertEquals(position, player(activity).getCurrentPosition());
        // Back is held while locked, so the activity does not finish.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(activity, R.id.unlock_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.locked_layout).getVisibility());
    }

    @Test
    public void fullscreenTogglesAndBackLeavesIt() {
        Activity activity = open(server.url("/a.mp4"));
        View decor = activity.getWindow().getDecorView();
        // The flags read before entering fullscreen are the value that leaving it must restore
        // exactly.
        int before = decor.getSystemUiVisibility();

        click(activity, R.id.fullscreen_button);
        assertEquals(5894, decor.getSystemUiVisibility());
        // Entering fullscreen also turns the screen to landscape; leaving turns it back to
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        click(activity, R.id.fullscreen_button);
        assertEquals(before, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        click(activity, R.id.fullscreen_button);
        // The first back press only leaves fullscreen; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(before, decor.getSystemUiVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void abRepeatSeeksBackToA() throws Exception {
        // the labels are positions, whatever the device's time zone
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        Activity activity = open(server.url("/a.mp4"));
        ExoPlayer player = player(activity);
        click(activity, R.id.seek_range_button);
        player.seekTo(2000);
        click(activity, R.id.set_start);
        // With GMT+08:00 as the default zone, the label must still read the 2000 ms position.
        assertEquals("00:00:02", ((TextView) activity.findViewById(R.id.set_start)).getText().toString());
        player.seekTo(5000);
        click(activity, R.id.set_end);
        // Monitoring starts with the range set from A at 2000 ms to B at 5000 ms.
        click(activity, R.id.start_monitoring);

        // This seek goes past B; after the wait and an idle, the monitor must have jumped back to
        // A.
        player.seekTo(9000);
        Thread.sleep(700);
        idle();
        assertEquals(2000, player.getCurrentPosition());
        // Confirm closes the panel, so its views leave the hierarchy and findViewById returns
        // null.
        click(activity, R.id.confirm);
        assertNull(activity.findViewById(R.id.set_start));

        // a new source (next at the list's end plays the item again) takes an open panel away
        click(activity, R.id.seek_range_button);
        click(activity, R.id.next_button);
        assertNull(activity.findViewById(R.id.set_start));
    }

    @Test
    public void swipesSeekSetBrightnessAndVolumeAndPinchZooms() {
        Activity activity = open(server.url("/a.mp4"));
        ExoPlayer player = player(activity);
        View view = activity.findViewById(R.id.player_view);
        float w = view.getWidth(), h = view.getHeight();
        // The gestures are measured in dp, so each distance is scaled by density to pixels.
        float density = activity.getResources().getDisplayMetrics().density;
        player.pause();
        long start = player.getCurrentPosition();

        // right by 90 dp: 30 s later
        touch(view, MotionEvent.ACTION_DOWN, w / 2 - 45 * density, h / 2);
        // A move of 90 dp maps to 30000 ms, which is a third of a second per dp.
        touch(view, MotionEvent.ACTION_MOVE, w / 2 + 45 * density, h / 2);
        touch(view, MotionEvent.ACTION_UP, w / 2 + 45 * density, h / 2);
        assertEquals(start + 30000, player.getCurrentPosition());

        // up by 100 dp on the left: brightness + 50 of 255
        touch(view, MotionEvent.ACTION_DOWN, w / 4, h / 2 + 50 * density);
        touch(view, MotionEvent.ACTION_MOVE, w / 4, h / 2 - 50 * density);
        touch(view, MotionEvent.ACTION_UP, w / 4, h / 2 - 50 * density);
        // (125 + 50) / 255 is about 0.686, checked to within 0.001.
        assertEquals((125 + 50) / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001);

        // up by 100 dp on the right: volume + 5 steps
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The expected volume is capped at the stream's maximum: for example, a start of 12 with a
        // maximum of 15 expects 15, not 17.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        touch(view, MotionEvent.ACTION_DOWN, w * 3 / 4, h / 2 + 50 * density);
        touch(view, MotionEvent.ACTION_MOVE, w * 3 / 4, h / 2 - 50 * density);
        touch(view, MotionEvent.ACTION_UP, w * 3 / 4, h / 2 - 50 * density);
        assertEquals(Math.min(volume + 5, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // two fingers spread from 100 px to 200 px apart: twice the size
        touch(view, MotionEvent.ACTION_DOWN, w / 2 - 50, h / 2);
        // The second finger goes down as pointer index 1, which is encoded in the action's
        // pointer-index bits.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2 - 50, h / 2, w / 2 + 50, h / 2);
        // Each finger moves 50 px outward, so the gap grows from 100 px to 200 px and the scale is
        // 200 / 100 = 2.
        touch(view, MotionEvent.ACTION_MOVE, w / 2 - 100, h / 2, w / 2 + 100, h / 2);
        assertEquals(2f, activity.findViewById(R.id.video_frame).getScaleX(), 0.001);
    }
}
