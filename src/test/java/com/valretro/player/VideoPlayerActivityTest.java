/*
 * Checks how VideoPlayerActivity takes its media from three kinds of launch: an ACTION_VIEW intent
 * with a URL, shared plain text that holds a URL, and startPlayer given a list of PlayListItem.
 * Each test serves from a fresh MediaServer and reads its request log for the path, and for the
 * headers, that the player actually fetched.
 */
package com.valretro.player;

import static com.valretro.player.PlayerTestSupport.click;
import static com.valretro.player.PlayerTestSupport.launch;
import static com.valretro.player.PlayerTestSupport.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.velvino.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Opening videos: a VIEW intent, shared text, and startPlayer with a playlist. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private PlayerTestSupport.MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = new PlayerTestSupport.MediaServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void viewIntentPlaysItsUrlAndPausesWithTheScreen() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/clip.mp4")));
        ActivityController<VideoPlayerActivity> controller = launch(intent);

        assertEquals("/clip.mp4", server.lastPath());
        Player player = player(controller.get());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.isPlaying());
        // one item: no playlist controls
        assertEquals(View.GONE, controller.get().findViewById(R.id.next_button).getVisibility());

        // Pausing the activity must also pause playback.
        controller.pause();
        assertFalse(player.isPlaying());
    }

    @Test
    public void playPauseResumesThePlayerAfterHomeAndBack() {
        ActivityController<VideoPlayerActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/clip.mp4"))));
        Player player = player(controller.get());
        TextView playPause = controller.get().findViewById(R.id.exo_play_pause);
        assertEquals("Pause", playPause.getText().toString());

        // After a round trip through the background, the player is back in STATE_IDLE and the
        // control reads "Play", so a single tap must prepare playback and start it again.
        controller.pause().stop().restart().resume();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals("Play", playPause.getText().toString());
        click(controller.get(), R.id.exo_play_pause);
        assertTrue(player.isPlaying());
        assertEquals("Pause", playPause.getText().toString());
        click(controller.get(), R.id.exo_play_pause);
        assertFalse(player.isPlaying());
    }

    @Test
    public void sharedTextPlaysItsUrl() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, server.url("/shared/live.M3U8?token=1"));
        // The body is registered under the path alone because MediaServer ignores the query. It is
        // a one-segment HLS playlist behind an upper-case extension.
        server.bodies.put("/shared/live.M3U8", "#EXTM3U\n#EXTINF:4,\nseg0.ts\n");
        ActivityController<VideoPlayerActivity> controller = launch(intent);

        assertEquals("/shared/live.M3U8", server.lastPath());
        assertEquals(Player.STATE_READY, player(controller.get()).getPlaybackState());
    }

    @Test
    public void startPlayerSendsTheItemsHeadersAndReferer() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        PlayListItem first = item(server.url("/a.mp4"), "http://127.0.0.1:9/page.html");
        first.headers = new HashMap<>();
        first.headers.put("User-Agent", "TestAgent");
        first.headers.put("Cookie", "k=v");
        // A bare file path with no scheme, which startPlayer rewrites in place.
        PlayListItem second = item("/sdcard/b.mp4", null);
        PlayListItem third = item(server.url("/c.mp4"), null);
        List<PlayListItem> list = Arrays.asList(first, second, third);

        // startPlayer changes the items themselves and starts an intent on the caller, so that
        // intent is then launched by hand.
        VideoPlayerActivity.startPlayer(caller, list, 0, null);

        assertEquals("file:///sdcard/b.mp4", second.videoUri);
        Intent started = shadowOf(caller).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> controller = launch(started);
        assertEquals("/a.mp4", server.lastPath());
        assertEquals("http://127.0.0.1:9/", server.lastHeader("Referer"));
        // The JDK server normalizes header names to an upper-case first letter with the rest
        // lower-case, hence "User-agent".
        assertEquals("TestAgent", server.lastHeader("User-agent"));
        assertEquals("k=v", server.lastHeader("Cookie"));
        // With three items the playlist button is shown, unlike the single-item launch.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.playlist_button).getVisibility());

        // an item without a page takes its own host as the Referer
        assertEquals(server.url("/"), third.headers.get("Referer"));
    }

    /**
     * The title repeats the URI, so playlist rows are told apart by their address.
     */
    private static PlayListItem item(String uri, String pageUrl) {
        PlayListItem item = new PlayListItem();
        item.title = uri;
        item.videoUri = uri;
        item.pageUrl = pageUrl;
        return item;
    }
}
