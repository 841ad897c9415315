/*
 * Tests the screen that lists videos sniffed from a page against a local NanoHTTPD server. The
 * server serves a master M3U8, a VOD M3U8, a live M3U8 and a live MPD, and padded bodies for every
 * other path. The first test checks the row count and labels, the probe results rows gain as
 * probing completes, playing, and the download form. It also checks the three menu actions the
 * free build refuses. The second test checks that the list survives activity recreation. Each test
 * gets its own server on a free port, started before the test and stopped after it.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.download.api.DownloadInfo;
import com.valretro.juicer.view.JListView;
import com.velvino.R;

import activitybase.BaseActivity;
import app.resource.ResViewId;
import app.util.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MediaListActivityTest extends ScreenTest {

    /**
     * Created and started in serve, stopped in stop; its port is known only after start.
     */
    private NanoHTTPD server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back through
        // getListeningPort.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String path = session.getUri();
                // The master playlist names one variant, vod.m3u8. The VOD playlist lists three
                // 2-second segments and an end tag. The live one has no end tag and starts at
                // media sequence 7.
                String text = path.equals("/master.m3u8") ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nvod.m3u8\n"
                        : path.equals("/vod.m3u8") ? "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\ns0.ts\n#EXTINF:2,\ns1.ts\n#EXTINF:2,\ns2.ts\n#EXT-X-ENDLIST\n"
                        : path.equals("/live.m3u8") ? "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:2,\nl7.ts\n"
                        : path.equals("/live.mpd") ? "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\"><Period>"
                                + "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"1\"><SegmentTemplate media=\"v$Number$.m4s\" duration=\"2\"/>"
                                + "</Representation></AdaptationSet></Period></MPD>"
                        : path.equals("/movie.mp4") ? new String(new char[2048]) : new String(new char[1000]);
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", text);
            }
        };
        // The daemon flag keeps the server thread from holding the JVM open; SOCKET_READ_TIMEOUT
        // is the library's own read timeout constant.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    @After
    public void stop() {
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getListeningPort() + path;
    }

    /**
     * Every sniffed video carries the same Referer header, which the play and download checks
     * later look for.
     */
    private JSONObject video(String path) {
        JSONObject video = new JSONObject();
        video.put("url", url(path));
        video.put("headers", JSON.parseObject("{\"Referer\":\"https://page.example/\"}"));
        return video;
    }

    /**
     * Returns the JSON behind a list item, the object the probes add keys such as size and isLive
     * to.
     */
    private static JSONObject data(JListView list, int position) {
        return list.getAdapter().getItems().get(position).data;
    }

    @Test
    public void showsProbesPlaysDownloadsAndGatesTheMenu() throws Exception {
        JSONArray videos = new JSONArray();
        // Six videos go in, and /seg.ts is the one the screen should leave out.
        for (String path : new String[]{"/master.m3u8", "/vod.m3u8", "/seg.ts", "/live.m3u8", "/live.mpd", "/movie.mp4"}) {
            videos.add(video(path));
        }
        JSONObject sniffed = new JSONObject();
        sniffed.put("video", videos);
        sniffed.put("fuzzyVideo", JSON.parseArray("[{\"url\":\"" + url("/maybe") + "\"}]"));
        MediaListActivity.openMediaList(caller, "https://page.example/", sniffed);
        BaseActivity media = started();
        JListView list = list(media);
        // the .ts segment is dropped; the fuzzy videos follow under their own label
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("the following may be videos", data(list, 5).getString("label"));
        assertEquals(url("/maybe"), data(list, 6).getString("url"));

        // After seg.ts is dropped, the positions are 0 master.m3u8, 1 vod.m3u8, 2 live.m3u8, 3
        // live.mpd and 4 movie.mp4. The wait ends once each row holds the key checked for it
        // below.
        await(() -> data(list, 0).containsKey("isPlayList") && data(list, 1).containsKey("size")
                && data(list, 2).containsKey("isLive") && data(list, 3).containsKey("isLive")
                && data(list, 4).containsKey("size"));
        assertEquals("M3U8", data(list, 0).getString("tagType"));
        assertTrue(data(list, 0).getBooleanValue("isPlayList"));
        // The VOD size is an estimate marked with ≈: three segments served at 1000 bytes each give
        // 3000.
        assertEquals("≈" + StringUtils.formatSize(3000), data(list, 1).getString("size"));
        assertTrue(data(list, 2).getBooleanValue("isLive"));
        assertEquals("MPD", data(list, 3).getString("tagType"));
        assertTrue(data(list, 3).getBooleanValue("isPlayList") && data(list, 3).getBooleanValue("isLive"));
        // movie.mp4 gets an exact size, matching its 2048-byte body.
        assertEquals(StringUtils.formatSize(2048), data(list, 4).getString("size"));
        View vod = row(list, 1);
        assertEquals(View.VISIBLE, vod.findViewById(R.id.hasSize).getVisibility());
        assertEquals(View.GONE, vod.findViewById(R.id.isLive).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.isLive).getVisibility());

        // Tapping the movie row starts the player with a one-item JSON play list carrying the
        // video URL, the page URL and the headers.
        list.performItemClick(row(list, 4), 4, 4);
        Intent play = shadowOf(media).getNextStartedActivity();
        assertEquals("com.valretro.player.VideoPlayerActivity", play.getComponent().getClassName());
        JSONObject item = JSON.parseArray(play.getStringExtra("playList")).getJSONObject(0);
        assertEquals(url("/movie.mp4"), item.getString("videoUri"));
        assertEquals("https://page.example/", item.getString("pageUrl"));
        assertEquals("https://page.example/", item.getJSONObject("headers").getString("Referer"));

        // The download button opens the new-task form for a result; the DownloadInfo it carries
        // has the URL, the headers and the file name video.mp4.
        row(list, 1).findViewById(ResViewId.download).performClick();
        Intent form = shadowOf(media).getNextStartedActivityForResult().intent;
        DownloadInfo info = (DownloadInfo) form.getSerializableExtra("downloadInfo");
        assertEquals(url("/vod.m3u8"), info.url);
        assertEquals("video.mp4", info.fileName);
        assertEquals("https://page.example/", info.headers.get("Referer"));

        // the free app refuses open-with, share and copy
        shadowOf(media).clearNextStartedActivities();
        // Started activities were cleared just before, so the null check sees only what each
        // refused action might have started.
        for (String action : new String[]{"Open With", "Share", "Copy"}) {
            row(list, 4).findViewById(ResViewId.more).performClick();
            menu(action);
            assertEquals("Only available in the Pro version", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(media).getNextStartedActivity());
        }
        // Copy must also leave the clipboard without a primary clip.
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    @Test
    public void keepsItsListWhenRecreated() {
        JSONObject sniffed = new JSONObject();
        sniffed.put("video", JSON.parseArray("[{\"url\":\"" + url("/movie.mp4") + "\"}]"));
        sniffed.put("fuzzyVideo", new JSONArray());
        MediaListActivity.openMediaList(caller, "https://page.example/", sniffed);
        // The controller is built by hand instead of through started() so that it stays available
        // for recreate.
        ActivityController<ProxyHostActivity> screen = Robolectric.buildActivity(ProxyHostActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        // recreate tears the activity down and rebuilds it; afterwards the screen must not finish
        // itself and must still show its one video.
        screen.recreate();
        assertFalse(screen.get().isFinishing());
        assertEquals(1, list(screen.get()).getAdapter().getCount());
    }
}
