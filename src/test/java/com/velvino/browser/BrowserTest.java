/*
 * Robolectric tests that drive the browser through a Host activity holding the browser fragment,
 * acting on tabs as a user would: long-pressing links, using the tab switcher and overview, typing
 * addresses, opening the more menus and answering pages started for a result. Web views are
 * Robolectric shadows, so tests call the web client, download listener and JS bridge directly and
 * read back the last loaded URL. Main-looper work is run with idle(); work on other threads is
 * awaited by polling in waitFor. Local HTTP servers serve the ad rule script and the API replies.
 */
package com.velvino.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.webview.JsBridge;
import com.velvino.R;
import com.velvino.core.Setting;
import com.velvino.entity.Bookmark;
import com.velvino.entity.History;
import com.velvino.entity.SiteSetting;

import org.apache.commons.io.FileUtils;
import fi.iki.elonen.NanoHTTPD;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import activitybase.BaseActivity;
import activitybase.BaseApplication;
import apistub.ApiServer;
import app.album.MediaListActivity;
import app.ui.BrowserFragment;
import app.web.AdBlocker;
import app.web.ApiRequest;
import app.web.ScriptManager;
import resource.ViewIds;
import taskui.NewTaskActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /** Hosts the browser page as the home screen does. */
    public static class Host extends BaseActivity {
        /**
         * Set in onCreate through commitNow, which adds the fragment at once, so setUp can read
         * its browser as soon as setup() returns.
         */
        BrowserFragment fragment;

        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            fragment = (BrowserFragment) BrowserFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }
    }

    private Host host;
    private Browser browser;

    @Before
    public void setUp() {
        // Done before the Host is built so the application already counts as launched when the
        // fragment starts.
        BaseApplication.from(RuntimeEnvironment.getApplication()).markLaunched();
        host = Robolectric.buildActivity(Host.class).setup().get();
        browser = host.fragment.getBrowser();
    }

    @Test
    public void linkOpensInNewTab() {
        BrowserTab first = openTab("https://example.com/");
        // An anchor hit-test result makes the long-press treat the URL as a link; row 0 of the
        // menu it shows opens it in a new tab that becomes current.
        shadowOf(first.getWebview()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/next"));
        shadowOf(first.getWebview()).getOnLongClickListener().onLongClick(first.getWebview());
        chooseRow(ShadowDialog.getLatestDialog(), 0);
        assertEquals(2, browser.getTabList().size());
        assertNotSame(first, browser.getCurrTab());
        assertEquals("https://example.com/next", loaded(browser.getCurrTab()));
    }

    @Test
    public void overviewSwitchesAndClosesTabs() {
        BrowserTab a = openTab("https://a.example/");
        openTab("https://b.example/");
        BrowserTab c = openTab("https://c.example/");
        ((View) c.findViewById(ViewIds.tabCount).getParent()).performClick();
        // Clicking the tab-count view's parent opens the switcher; row 0 is a, the first tab
        // added, and switching hides c.
        chooseRow(ShadowDialog.getLatestDialog(), 0);
        assertSame(a, browser.getCurrTab());
        assertEquals(View.GONE, c.getVisibility());

        browser.showTabOverview();
        Dialog overview = ShadowDialog.getLatestDialog();
        ListView list = overview.findViewById(ViewIds.tabList);
        // Row 2 is c, the third tab, so its remove button leaves a and b.
        list.getAdapter().getView(2, null, list).findViewById(R.id.remove).performClick();
        assertEquals(2, browser.getTabList().size());
        assertFalse(browser.getTabList().contains(c));
        overview.findViewById(ViewIds.closeAllButton).performClick();
        assertTrue(browser.getTabList().isEmpty());
        // a tab opened in the background while none is current stays hidden
        BrowserTab background = browser.addTab(true);
        assertNull(browser.getCurrTab());
        assertEquals(View.GONE, background.getVisibility());
    }

    @Test
    public void backStepsBackThenClosesTab() {
        BrowserTab tab = openTab("https://example.com/1");
        ShadowWebView web = shadowOf(tab.getWebview());
        // Two history entries let the first back() step back once; with no earlier entry left, the
        // second back() closes the tab.
        web.pushEntryToHistory("https://example.com/1");
        web.pushEntryToHistory("https://example.com/2");
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("JsBridge");
        bridge.back();
        idle();
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, browser.getTabList().size());
        bridge.back();
        idle();
        assertTrue(browser.getTabList().isEmpty());
    }

    @Test
    public void addressWordsBecomeSearchUrl() throws Exception {
        // 起始页的地址栏: 没有协议的地址同样加上 http://
        host.fragment.address(null);
        submitInput("example.net/b");
        assertEquals("http://example.net/b", loaded(browser.getCurrTab()));
        KeyValueUtil.put("SearchEngine", "Bing");
        BrowserTab tab = openTab("https://example.com/");
        // Tapping the tab title opens the same input dialog for that tab.
        tab.findViewById(ViewIds.title).performClick();
        submitInput("funny cats");
        assertEquals("https://www.bing.com/search?q=funny%20cats", loaded(tab));
        tab.findViewById(ViewIds.title).performClick();
        submitInput("example.org/a");
        assertEquals("http://example.org/a", loaded(tab));
    }

    @Test
    public void bookmarkSavedAndOpenedFromBookmarkScreen() throws Exception {
        BrowserTab tab = openTab("https://example.com/saved");
        tab.findViewById(ViewIds.bookmarkButton).performClick();
        assertEquals("https://example.com/saved", Bookmark.getBookmarkList().get(0).url);
        // With the tabs hidden, the start page's more menu is opened, with proView passed as its
        // view.
        browser.hideAllTabs();

        host.fragment.more(host.findViewById(ViewIds.proView));
        clickMenuItem(host.getString(R.string.browser_bookmarks));
        // Row 0 of the bookmark page is the entry saved above, and its result loads in the current
        // tab.
        pickFromPage(0);
        assertEquals("https://example.com/saved", loaded(browser.getCurrTab()));
    }

    @Test
    public void historyRecordedOnPageFinishAndPicked() throws Exception {
        BrowserTab tab = openTab("https://example.com/seen");
        // Called on the client directly, which is what records the visit in history.
        client(tab).onPageFinished(tab.getWebview(), "https://example.com/seen");
        assertEquals("https://example.com/seen", History.getHistory(10, "").get(0).url);
        // Closing all tabs leaves no current tab, so the pick below has to open one.
        browser.closeAllTabs();

        host.fragment.history(null);
        pickFromPage(1); // row 0 is the date header
        assertEquals("https://example.com/seen", loaded(browser.getCurrTab()));
    }

    @Test
    public void downloadLinkRouting() {
        BrowserTab tab = openTab("https://example.com/");
        // An inline video goes to the new-task page, started for a result through a proxy whose
        // proxy.page extra names the page class.
        shadowOf(tab.getWebview()).getDownloadListener().onDownloadStart("https://cdn.example/a/video", "ua", "inline", "video/mp4", 10);
        assertEquals(NewTaskActivity.class.getName(), shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra("proxy.page"));

        // A zip attachment starts no activity and shows a dialog instead.
        shadowOf(tab.getWebview()).getDownloadListener().onDownloadStart("https://cdn.example/file.zip", "ua", "attachment", "application/zip", 10);
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void popupRefusedWhenSiteBlocksTabs() {
        // Blocking is set per host, so pop.example refuses the popup while other.example accepts
        // it.
        SiteSetting.setBlockOpenTab("pop.example", true);
        BrowserTab tab = openTab("https://pop.example/page");
        assertFalse(tab.getWebview().getWebChromeClient().onCreateWindow(tab.getWebview(), false, true, popupMessage(tab)));
        assertEquals(1, browser.getTabList().size());

        BrowserTab other = openTab("https://other.example/page");
        assertTrue(other.getWebview().getWebChromeClient().onCreateWindow(other.getWebview(), false, true, popupMessage(other)));
        // Three tabs: the two opened here plus the accepted popup's tab; the refused popup added
        // none.
        assertEquals(3, browser.getTabList().size());
    }

    @Test
    public void adBlockRefusesMatchedUrl() throws Exception {
        Setting.setAdBlockEnabled(true);
        loadAdRules();
        BrowserTab tab = openTab("https://news.example/");
        WebViewClient client = client(tab);
        // A non-null response refuses the request: cdn.ads.example falls under the ads.example
        // domain rule and track.gif under the path rule, while logo.png and notads.example, which
        // only ends in the same letters, pass.
        assertNotNull(client.shouldInterceptRequest(tab.getWebview(), request("https://cdn.ads.example/banner.js")));
        assertNotNull(client.shouldInterceptRequest(tab.getWebview(), request("https://news.example/img/track.gif?x=1")));
        assertNull(client.shouldInterceptRequest(tab.getWebview(), request("https://news.example/img/logo.png")));
        assertNull(client.shouldInterceptRequest(tab.getWebview(), request("https://notads.example/banner.js")));
    }

    @Test
    public void bridgeMediaOpensMediaList() throws Exception {
        // The API server answers {} and its URL is stored under the server key, so the tab's API
        // calls reach it.
        ApiServer server = new ApiServer("{}").begin();
        try {
            KeyValueUtil.put(ApiRequest.SERVER_KEY, server.getUrl());
            BrowserTab tab = openTab("https://videos.example/watch");
            // The intercepted m3u8 request is recorded for the page and later appears in the list
            // beside the extracted video.
            client(tab).shouldInterceptRequest(tab.getWebview(), request("https://cdn.example/live/stream.m3u8"));
            ShadowWebView web = shadowOf(tab.getWebview());
            tab.findViewById(ViewIds.icon).performClick();
            // Tapping the icon injects script that calls back onMediaExtract; the injection is
            // awaited by polling the last evaluated JavaScript.
            waitFor(() -> web.getLastEvaluatedJavascript() != null && web.getLastEvaluatedJavascript().contains("onMediaExtract"));

            ((JsBridge) web.getJavascriptInterface("JsBridge")).onMediaExtract(
                    "{\"videoArray\":[{\"url\":\"https://cdn.example/v.mp4\",\"quality\":\"720p\"}],\"imageArray\":[],\"audioArray\":[]}");
            idle();
            Intent started = shadowOf(host).getNextStartedActivity();
            assertEquals(MediaListActivity.class.getName(), started.getStringExtra("proxy.page"));
            String data = FileUtils.readFileToString(new File(host.getCacheDir(), "intent_data.json"), "utf-8");
            List<Object> videos = JSON.parseObject(data).getJSONArray("video");
            // Two videos: the mp4 from the extract result and the intercepted m3u8 stream.
            assertEquals(2, videos.size());
            assertTrue(data.contains("https://cdn.example/v.mp4") && data.contains("stream.m3u8"));

            // a Facebook page's result that comes back after its tab was closed opens no list
            BrowserTab facebook = openTab(server.getUrl() + "/www.facebook.com/watch");
            facebook.findViewById(ViewIds.icon).performClick();
            waitFor(() -> facebook.getWebview().mediaExtractCallback != null);
            ((JsBridge) shadowOf(facebook.getWebview()).getJavascriptInterface("JsBridge")).onMediaExtract(
                    "{\"videoArray\":[],\"imageArray\":[],\"audioArray\":[]}");
            // The tab is removed after its result is handed over; 100 rounds of 20 ms, about two
            // seconds, give background work time to finish before checking that nothing started.
            browser.removeTab(facebook.getTabId());
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                idle();
            }
            assertNull(shadowOf(host).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void bridgeListsTheRequestsOfTheCurrentPageOnly() {
        BrowserTab tab = openTab("https://a.example/");
        // This request belongs to page a; after loadUrl moves the tab to b, only b's requests are
        // listed.
        client(tab).shouldInterceptRequest(tab.getWebview(), request("https://api.a.example/me"));
        tab.loadUrl("https://b.example/");
        client(tab).shouldInterceptRequest(tab.getWebview(), request("https://cdn.b.example/v.m3u8"));
        String list = ((JsBridge) shadowOf(tab.getWebview()).getJavascriptInterface("JsBridge")).getRequestList("");
        assertTrue(list.contains("cdn.b.example"));
        assertFalse(list.contains("api.a.example"));
    }

    @Test
    public void desktopModeAndAdBlockToggleOnNextLoad() throws Exception {
        loadAdRules();
        BrowserTab tab = openTab("https://news.example/");
        WebView web = tab.getWebview();
        String mobileAgent = web.getSettings().getUserAgentString();
        // The rules are loaded, but ad blocking is not switched on here, so nothing is refused
        // yet.
        assertNull(client(tab).shouldInterceptRequest(web, request("https://cdn.ads.example/banner.js")));

        tab.findViewById(ViewIds.moreButton).performClick();
        clickMenuItem(host.getString(R.string.browser_desktop_mode));
        assertTrue(web.getSettings().getUserAgentString().contains("X11"));
        assertNotEquals(mobileAgent, web.getSettings().getUserAgentString());
        tab.findViewById(ViewIds.moreButton).performClick();
        clickMenuItem(host.getString(R.string.browser_enable_ad_block));
        assertNotNull(client(tab).shouldInterceptRequest(web, request("https://cdn.ads.example/banner.js")));
        // Each menu toggle reloads the page once, two reloads in total.
        assertEquals(2, shadowOf(web).getReloadInvocations());
    }

    private BrowserTab openTab(String url) {
        // false adds the tab as the current one; the overview test shows addTab(true) opening it
        // in the background.
        BrowserTab tab = browser.addTab(false);
        tab.loadUrl(url);
        return tab;
    }

    private static String loaded(BrowserTab tab) {
        // The last URL passed to loadUrl on the shadow, whether or not that page finished.
        return shadowOf(tab.getWebview()).getLastLoadedUrl();
    }

    private static WebViewClient client(BrowserTab tab) {
        return shadowOf(tab.getWebview()).getWebViewClient();
    }

    /** The config names a rules script; it is fetched, and the rules load, as the home screen does. */
    private void loadAdRules() throws Exception {
        // Port 0 lets the system choose a free port, read back after start(); every path gets the
        // same text: a comment, a domain rule, a path rule and an element-hiding rule.
        NanoHTTPD rules = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse("! comment\n||ads.example^\n/track.gif?\nexample.com##.banner\n");
            }
        };
        rules.start();
        try {
            String url = "http://127.0.0.1:" + rules.getListeningPort() + "/rules.txt";
            ScriptManager.saveConfig("{\"script\":{\"adblockRule\":\"" + url + "\"}}");
            // The fetch is awaited by polling until a URL under the domain rule is blocked; the
            // rules stay loaded after the server stops.
            ScriptManager.updateScript(host, url, text -> AdBlocker.loadRules(host));
            waitFor(() -> AdBlocker.isBlocked("https://ads.example/x.js"));
        } finally {
            rules.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds; the final assert
        // fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void chooseRow(Dialog dialog, int position) {
        ListView list = findList(dialog.getWindow().getDecorView());
        // The row view comes from the adapter and is clicked with its position as the id, then
        // queued work is run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static ListView findList(View view) {
        // Depth-first, returning the first ListView found, or null when the tree holds none.
        if (view instanceof ListView) return (ListView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView found = findList(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** OK hands the text on once the keyboard is down, which may take a moment. */
    private static void submitInput(String text) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.btn_ok).performClick();
        // The dialog closes only once the text is handed on, so its closing is what gets awaited.
        waitFor(() -> !dialog.isShowing());
    }

    private static void clickMenuItem(String title) {
        idle();
        ListView menu = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String window : windows.getViewRootNames()) {
            // Popup menus have their own window whose root name starts with PopupWindow; when
            // several match, the last one seen in the loop is kept.
            if (window.startsWith("PopupWindow")) menu = findList(windows.getRootView(window));
        }
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // contentEquals is used because a menu title is a CharSequence.
            if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                shadowOf(menu).performItemClick(i);
                idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    /** Runs the proxy page the host started for a result, taps a row and hands the result back. */
    @SuppressWarnings("unchecked")
    private void pickFromPage(int row) throws InterruptedException {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Class<? extends Activity> type;
        try {
            // The page class comes from the started intent's component, and the page is built with
            // that same intent.
            type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity page = Robolectric.buildActivity(type, started.intent).setup().get();
        ListView list = findList(page.getWindow().getDecorView());
        waitFor(() -> list.getAdapter().getCount() > row); // the page may load its rows in the background
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Delivers the result code and intent the page set on the click, as the host would receive
        // them.
        shadowOf(host).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
    }

    private static Message popupMessage(BrowserTab tab) {
        // A message targeted at the main looper that carries a WebViewTransport, through which
        // onCreateWindow hands a new web view back.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = tab.getWebview().new WebViewTransport();
        return message;
    }

    private static WebResourceRequest request(String url) {
        return request(url, false);
    }

    /**
     * A GET request with no headers, no gesture and no redirect; the one-argument form marks it as
     * not for the main frame.
     */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
