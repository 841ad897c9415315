/*
 * Checks ScriptManager's config lookups, the live-stream checks of the registered
 * DownloadHandlers, and script updates. Values first come from the config shipped with the app.
 * After saveConfig they come from the saved JSON, and keys the saved config lacks still come from
 * the shipped one. The last test serves a rules file from a local HttpServer and has updateScript
 * fetch and store it. It then checks that the script built for a page ends by hiding the element
 * selectors whose rules apply to that page's host.
 */
package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import downloadconfig.DownloadHandlers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void answersFromShippedConfigThenFromSavedOne() {
        assertTrue(ScriptManager.getPlayStoreUrl(context).startsWith("https://play.google.com/store/apps/details?id="));
        assertFalse(ScriptManager.getJsonArray(context, "siteArray").isEmpty());
        assertFalse(ScriptManager.getJsonObject(context, "version").getBooleanValue("canUpdate"));
        // An absent key yields an empty object rather than null.
        assertTrue(ScriptManager.getJsonObject(context, "missing").isEmpty());

        ScriptManager.saveConfig("{\"version\":{\"canUpdate\":true,\"url\":\"https://u.example\"},"
                + "\"feedbackEmail\":\"me@x.example\",\"siteArray\":[]}");
        assertTrue(ScriptManager.getJsonObject(context, "version").getBooleanValue("canUpdate"));
        assertEquals("me@x.example", ScriptManager.getFeedbackEmail(context));
        // The saved empty siteArray replaces the shipped non-empty one instead of merging with it.
        assertTrue(ScriptManager.getJsonArray(context, "siteArray").isEmpty());
        // keys the saved config lacks still come from the shipped one
        assertTrue(ScriptManager.getPlayStoreUrl(context).startsWith("https://play.google.com/"));
    }

    @Test
    public void liveChecksAnswerForUrlsTheConfigNames() {
        // through the handler the application registered, as the new-task form asks it
        assertTrue(DownloadHandlers.get().isFlvLive("https://cdn.example/live/room1.flv?token=1"));
        assertFalse(DownloadHandlers.get().isFlvLive("https://cdn.example/vod/movie.flv"));
        assertTrue(DownloadHandlers.get().isTsLive("http://tv.example/live/ch1.ts"));
        assertFalse(DownloadHandlers.get().isTsLive("https://cdn.example/live/room1.flv"));

        // The saved patterns replace the shipped ones: the FLV list now matches only the new host
        // and the empty TS list matches nothing, so URLs that passed before now fail.
        ScriptManager.saveConfig("{\"flvLiveUrls\":[\"^https://stream\\\\.example/\"],\"tsLiveUrls\":[]}");
        assertTrue(DownloadHandlers.get().isFlvLive("https://stream.example/a.flv"));
        assertFalse(DownloadHandlers.get().isFlvLive("https://cdn.example/live/room1.flv"));
        assertFalse(DownloadHandlers.get().isTsLive("http://tv.example/live/ch1.ts"));
    }

    @Test
    public void updatedScriptIsKeptAndItsRulesHideElements() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // There are four rule lines: a rule for every host, one for another host, one for
        // example.com, and a line of another form.
        byte[] rules = "##.banner\nother.example##.x\nexample.com##div.ad\n||ads.example^\n".getBytes(StandardCharsets.UTF_8);
        server.createContext("/rules.txt", exchange -> {
            exchange.sendResponseHeaders(200, rules.length);
            exchange.getResponseBody().write(rules);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rules.txt";
            ScriptManager.saveConfig("{\"script\":{\"adblockRule\":\"" + url + "\"}}");
            // Naming the URL in the config stores no script, so nothing is kept until updateScript
            // runs.
            assertNull(ScriptManager.getScript(context, "adblockRule"));
            AtomicReference<String> got = new AtomicReference<>();
            ScriptManager.updateScript(context, url, got::set);
            // The callback fires on the main looper, so the loop idles it every 25 ms, 200 times
            // at most, until a value arrives.
            for (int i = 0; i < 200 && got.get() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(new String(rules, StandardCharsets.UTF_8), got.get());
            // The fetched text is kept, so getScript now returns the same text.
            assertEquals(got.get(), ScriptManager.getScript(context, "adblockRule"));
        } finally {
            server.stop(0);
        }
        WebView webView = new WebView(context);
        webView.loadUrl("https://www.example.com/page");
        String plain = ScriptManager.getVelvinoScript(context, webView, false);
        assertTrue(plain.contains("hasVideo"));
        String blocking = ScriptManager.getVelvinoScript(context, webView, true);
        assertTrue(blocking.endsWith("window.velvino.hide([\".banner\",\"div.ad\"]);"));
    }
}
