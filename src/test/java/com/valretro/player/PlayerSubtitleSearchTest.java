/*
 * Drives the player's subtitle features under Robolectric against a local OpenSubtitlesServer,
 * which setUp seeds with four SRT files in two languages, and a MediaServer that serves the video.
 * The automatic tests put a keyword and a language on VideoPlayerSetting, then poll with await
 * until a track is selected or a toast appears, because the search runs on background threads. The
 * menu tests walk from the player's subtitle dialog to a search screen, then to a results screen,
 * building each screen by hand from the intent the previous one started. In the download test,
 * results go back through the activity result registries in reverse order. The last test checks
 * ZipUtils.unzip on its own.
 */
package com.valretro.player;

import static com.valretro.player.PlayerTestSupport.choose;
import static com.valretro.player.PlayerTestSupport.click;
import static com.valretro.player.PlayerTestSupport.find;
import static com.valretro.player.PlayerTestSupport.idle;
import static com.valretro.player.PlayerTestSupport.launch;
import static com.valretro.player.PlayerTestSupport.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.google.android.exoplayer2.TracksInfo;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.util.KeyValueUtil;
import com.velvino.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.ZipUtils;
import opensubtitles.OpenSubtitlesServer;
import subtitle.SubtitleApi;

/** Subtitles from the OpenSubtitles stand-in: the automatic search, and the search and results screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitleSearchTest {

    /**
     * One cue of SubRip text; every seeded subtitle file holds exactly these bytes, so a saved
     * download can be compared against it.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nhello\n";

    private OpenSubtitlesServer server;
    private PlayerTestSupport.MediaServer media;
    /** Request codes of the two screens; Robolectric's receiveResult can't tell their intents apart. */
    private int searchRequest;
    private int resultsRequest;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("subs").toFile();
        server = new OpenSubtitlesServer();
        // Each entry is "lang:file name": the first three characters go to addSubtitle as the
        // language, and the text from index 4 on is the file name. For example, "eng:Other.srt"
        // gives language "eng" and file "Other.srt".
        for (String name : new String[]{"fre:My Movie fr.srt", "eng:My Movie en.srt", "eng:My Movie en2.srt", "eng:Other.srt"}) {
            File file = new File(dir, name.substring(4));
            Files.write(file.toPath(), SRT.getBytes(StandardCharsets.UTF_8));
            server.addSubtitle(name.substring(0, 3), file);
        }
        server.start(5000, true);
        media = new PlayerTestSupport.MediaServer();
        // Stores the server's URL under SubtitleApi.SERVER_URL_KEY in the shared key-value store,
        // so the subtitle code under test sends its searches to this server.
        KeyValueUtil.put(SubtitleApi.SERVER_URL_KEY, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        media.close();
    }

    /** Idles the main looper until the condition holds, for up to 10 s of background work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 100 rounds of a 100 ms sleep followed by a main-looper idle, so callbacks
        // that background work posts to the main thread get to run. The assertTrue below fails the
        // test if the condition is still false once the rounds are used up.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean loaded(Activity player, String label) {
        // Finds the track group whose first format carries the label and reports whether it is
        // selected; a label that matches no group yields false, so await keeps polling until the
        // track shows up.
        for (TracksInfo.TrackGroupInfo info : player(player).getCurrentTracksInfo().getTrackGroupInfos()) {
            if (label.equals(info.getTrackGroup().getFormat(0).label)) return info.isSelected();
        }
        return false;
    }

    /**
     * Builds a one-item playlist whose video comes from the MediaServer; the automatic tests pass
     * it as JSON in the launch intent.
     */
    private PlayListItem item() {
        PlayListItem item = new PlayListItem();
        item.title = "movie";
        item.videoUri = media.url("/movie.mp4");
        return item;
    }

    @Test
    public void automaticSearchAfterALoadLoadsTheFirstHit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VideoPlayerSetting setting = VideoPlayerSetting.getDefault();
        // The search runs after the video loads, with this keyword and language; the test passes
        // once the track labelled "My Movie en.srt" is selected.
        setting.autoSubtitleKeyword = "my movie";
        setting.autoSubtitleLan = "eng";
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("playList", JSON.toJSONString(Collections.singletonList(item())))
                .putExtra("setting", setting);
        Activity player = launch(intent).get();

        await(() -> loaded(player, "My Movie en.srt"));
    }

    @Test
    public void automaticSearchWithoutHitsLeavesThePlayerPlaying() throws Exception {
        VideoPlayerSetting setting = VideoPlayerSetting.getDefault();
        // No seeded file name contains these words, so the search finds nothing; the player must
        // report that in a toast and keep playing.
        setting.autoSubtitleKeyword = "unknown title";
        setting.autoSubtitleLan = "eng";
        Activity player = launch(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("playList", JSON.toJSONString(Collections.singletonList(item())))
                .putExtra("setting", setting)).get();

        // String.valueOf turns a missing toast into "null", so the comparison stays false until
        // the expected toast appears.
        await(() -> "subtitle error: no subtitle found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(player(player).isPlaying());
    }

    /** From the player's subtitle menu: search "my movie" in English and open the results screen. */
    private Activity[] openResults(Activity player) throws InterruptedException {
        // Row 1 of the subtitle dialog starts the search screen for a result. The request code is
        // saved because the result has to be dispatched by hand later.
        click(player, R.id.subtitle_button);
        choose(1);
        ShadowActivity.IntentForResult search = shadowOf(player).getNextStartedActivityForResult();
        searchRequest = search.requestCode;
        // Robolectric does not launch an activity that another one starts, so the started intent
        // is built here inside its host activity.
        Activity searchPage = Robolectric.buildActivity(ProxyHostActivity.class, search.intent).setup().get();
        ListView languages = find(searchPage.getWindow().getDecorView(), ListView.class);
        // The language list must offer exactly as many rows as SubtitleApi has languages.
        assertEquals(SubtitleApi.getLanguages().size(), languages.getAdapter().getCount());
        ((EditText) searchPage.findViewById(R.id.keywordInput)).setText("my movie");
        // Tapping the first language starts the search with the typed keyword. The results screen
        // is started only after the background search returns, hence the await that follows.
        languages.performItemClick(languages.getAdapter().getView(0, null, languages), 0, 0);
        await(() -> shadowOf(searchPage).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult results = shadowOf(searchPage).getNextStartedActivityForResult();
        resultsRequest = results.requestCode;
        Activity resultsPage = Robolectric.buildActivity(ProxyHostActivity.class, results.intent).setup().get();
        ListView hits = find(resultsPage.getWindow().getDecorView(), ListView.class);
        // Expects two hits for "my movie". Tapping the first hit opens the dialog of actions that
        // the tests then pick from with choose.
        assertEquals(2, hits.getAdapter().getCount());
        hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, 0);
        idle();
        return new Activity[]{searchPage, resultsPage};
    }

    @Test
    public void resultsScreenDownloadsASubtitleIntoThePlayer() throws Exception {
        Activity player = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(media.url("/movie.mp4")))).get();
        Activity[] pages = openResults(player);

        // Action 0 downloads the subtitle and finishes the results screen with it as its result.
        choose(0);
        await(pages[1]::isFinishing);
        ShadowActivity results = shadowOf(pages[1]);
        ((ComponentActivity) pages[0]).getActivityResultRegistry().dispatchResult(resultsRequest, results.getResultCode(), results.getResultIntent());
        assertTrue(pages[0].isFinishing());
        ShadowActivity search = shadowOf(pages[0]);
        ((ComponentActivity) player).getActivityResultRegistry().dispatchResult(searchRequest, search.getResultCode(), search.getResultIntent());

        await(() -> loaded(player, "My Movie en.srt"));
    }

    @Test
    public void resultsScreenSavesASubtitleThroughTheDocumentPicker() throws Exception {
        Activity player = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(media.url("/movie.mp4")))).get();
        Activity resultsPage = openResults(player)[1];

        // Action 1 saves the file instead, by asking the system document picker for a target.
        choose(1);
        await(() -> shadowOf(resultsPage).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(resultsPage).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("My Movie en.srt", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/x-subrip", create.getType());
        // The shadow content resolver maps this content URI to an in-memory stream, so the bytes
        // written through it can be read back.
        Uri target = Uri.parse("content://docs/saved.srt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(resultsPage.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(resultsPage).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        idle();

        // The saved bytes must equal the seeded SRT exactly.
        assertEquals(SRT, saved.toString("UTF-8"));
    }

    /** An archive that lists a file in a folder without a folder entry, as many zip tools write it. */
    @Test
    public void unzipMakesTheFolderOfAnEntry() throws Exception {
        File zip = File.createTempFile("subs", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the file entry is written, so "movie/" exists in the archive only as part of
            // this entry's name; unzip has to create that folder itself.
            out.putNextEntry(new ZipEntry("movie/en.srt"));
            out.write(SRT.getBytes(StandardCharsets.UTF_8));
        }
        File dir = Files.createTempDirectory("unzipped").toFile().getCanonicalFile();
        ZipUtils.unzip(zip.getPath(), dir.getPath());
        // Reading the file back proves that the folder was made and the content copied.
        assertEquals(SRT, new String(Files.readAllBytes(new File(dir, "movie/en.srt").toPath()), StandardCharsets.UTF_8));
    }
}
