/*
 * Robolectric tests for the video player's subtitle and audio menus, run against a local media
 * server whose master playlist offers two audio renditions. loadLocalSrt registers a document
 * provider and a byte stream, opens the subtitle menu, takes the local row and answers the picker.
 * Tests then read the stored copy in the activity's files and check the player's track groups by
 * label through group(). Each test gets a fresh activity in setUp, and the server is closed in
 * tearDown.
 */
package com.valretro.player;

import static com.valretro.player.PlayerTestSupport.choose;
import static com.valretro.player.PlayerTestSupport.click;
import static com.valretro.player.PlayerTestSupport.launch;
import static com.valretro.player.PlayerTestSupport.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.TracksInfo;
import com.velvino.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Side-loaded subtitles (pick, off, delay) and the audio track menu. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTracksTest {

    /**
     * Two cues with non-ASCII text; the delay test expects every timestamp here moved by 300 ms,
     * so 00:00:01,000 becomes 00:00:01,300.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\n你好\n\n2\n00:00:03,000 --> 00:00:04,000\n再见\n";

    /** The document picker's side: one picked file, "movie.srt". */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with the same single row, display name movie.srt and size 100,
         * whatever the URI or projection; the other overrides do nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{"movie.srt", 100});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private PlayerTestSupport.MediaServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new PlayerTestSupport.MediaServer();
        // One video variant tied to audio group aud, with English marked DEFAULT so it starts
        // selected and Deutsch listed second, which the audio test relies on.
        server.bodies.put("/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"de.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\"\nv.m3u8\n");
        activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/master.m3u8")))).get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The group labelled {@code label} in the current tracks, or null. */
    private TracksInfo.TrackGroupInfo group(String label) {
        // Matches the label of each group's first format and returns the first hit; callers
        // dereference the result directly, so an absent label ends the test with an exception.
        for (TracksInfo.TrackGroupInfo info : player(activity).getCurrentTracksInfo().getTrackGroupInfos()) {
            if (label.equals(info.getTrackGroup().getFormat(0).label)) return info;
        }
        return null;
    }

    /** Subtitle menu, "local", and the picker answering with movie.srt, {@code srt} in {@code charset}. */
    private void loadLocalSrt(String srt, String charset) {
        Robolectric.setupContentProvider(Docs.class, "docs");
        Uri picked = Uri.parse("content://docs/1");
        // Encoded in the charset under test, e.g. GBK, so the stored file equals the UTF-8
        // original only if the player decodes it in that charset.
        byte[] bytes = srt.getBytes(Charset.forName(charset));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(bytes));

        click(activity, R.id.subtitle_button);
        // Row 2 of the subtitle menu is the local-file entry, which starts the document picker for
        // a result.
        choose(2);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Hands the picker's answer back as RESULT_OK with the picked URI; idle then runs the work
        // queued on the main looper.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        PlayerTestSupport.idle();
    }

    @Test
    public void localSrtIsReadInItsCharsetPickedAndTurnedOff() throws Exception {
        loadLocalSrt(SRT, "GBK");

        // The player keeps its copy under the name subtitle in the app's files, written as UTF-8.
        File stored = activity.getFileStreamPath("subtitle");
        assertEquals(SRT, new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        assertEquals("application/x-subrip", group("movie.srt").getTrackGroup().getFormat(0).sampleMimeType);
        assertTrue(group("movie.srt").isSelected());

        click(activity, R.id.subtitle_button);
        // Row 1 turns subtitles off and row 0 selects the loaded track again, as the assertions
        // that follow expect.
        choose(1);
        assertFalse(group("movie.srt").isSelected());
        click(activity, R.id.subtitle_button);
        choose(0);
        assertTrue(group("movie.srt").isSelected());
    }

    @Test
    public void windows1252SrtIsStoredRight() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nCafé, déjà vu, garçon\n";
        loadLocalSrt(srt, "windows-1252");

        assertEquals(srt, new String(Files.readAllBytes(activity.getFileStreamPath("subtitle").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void delayShiftsEveryCueAndReloadsTheTrack() throws Exception {
        loadLocalSrt(SRT, "GBK");
        ExoPlayer before = player(activity);

        click(activity, R.id.subtitle_button);
        choose(4);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Three presses give 300 ms, so 00:00:02,500 becomes 00:00:02,800; the expected text also
        // ends in an extra blank line.
        for (int i = 0; i < 3; i++) sheet.findViewById(R.id.increase_delay).performClick();
        sheet.findViewById(R.id.confirm).performClick();
        PlayerTestSupport.idle();

        String shifted = new String(Files.readAllBytes(activity.getFileStreamPath("subtitle").toPath()), StandardCharsets.UTF_8);
        assertEquals("1\n00:00:01,300 --> 00:00:02,800\n你好\n\n2\n00:00:03,300 --> 00:00:04,300\n再见\n\n", shifted);
        // Applying the delay builds a new player, yet the shifted track comes back selected.
        assertNotSame(before, player(activity));
        assertTrue(group("movie.srt").isSelected());
    }

    @Test
    public void audioMenuPicksTheChosenTrack() {
        assertTrue(group("English").isSelected());

        click(activity, R.id.audio_button);
        // Row 1 is Deutsch, the second rendition in the playlist.
        choose(1);
        assertTrue(group("Deutsch").isSelected());
        assertFalse(group("English").isSelected());
    }
}
