/*
 * Robolectric tests of MainActivity, which shows a three-page JViewPager (browser, download,
 * album) with a three-tab footer bar, and of its back-key handling, shared text and licence check
 * against a local HTTP server. start() builds the activity to resumed and idles the main looper,
 * and it keeps the controller so later intents reach the same instance. The helpers reach the
 * browser through the pager adapter's first fragment and read the URL that the current tab's web
 * view last loaded from its Robolectric shadow.
 */
package com.velvino.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JViewPager;
import com.velvino.R;
import com.velvino.browser.Browser;
import com.velvino.entity.History;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AlbumFragment;
import app.ui.BrowserFragment;
import app.ui.DownloadFragment;
import app.web.ApiRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start(), and used by sharedTextOpensInABrowserTab to call newIntent on the running
     * activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work posted during setup before any test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static JViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.view_pager);
    }

    private static ViewGroup tabBar(MainActivity activity) {
        return activity.findViewById(R.id.ll_main_footer_buttons);
    }

    private static Browser browser(MainActivity activity) {
        // Page 0 must be a BrowserFragment, otherwise the cast throws.
        return ((BrowserFragment) pager(activity).getAdapter().getItem(0)).getBrowser();
    }

    private static String shownUrl(Browser browser) {
        // The web view is looked up inside the current tab, so a null current tab throws here.
        CommonWebView webView = browser.getCurrTab().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheBrowserPageAndTheFooterTabs() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        JViewPager pager = pager(activity);
        assertEquals(0, pager.getCurrentItem());
        // Three pages in the adapter and three footer tabs, matched by index.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter().getItem(0) instanceof BrowserFragment);
        assertTrue(pager.getAdapter().getItem(0).isVisible());
        ViewGroup bar = tabBar(activity);
        assertEquals(3, bar.getChildCount());
        // In each tab group, child 0 carries the selected state and child 1 is the label.
        assertEquals("Browser", ((TextView) ((ViewGroup) bar.getChildAt(0)).getChildAt(1)).getText().toString());
        assertTrue(((ViewGroup) bar.getChildAt(0)).getChildAt(0).isSelected());
    }

    @Test
    public void tabsSwitchPages() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        ViewGroup bar = tabBar(activity);
        // Clicking a tab moves the pager and moves the selected state from the old tab to the new
        // one.
        bar.getChildAt(1).performClick();
        assertEquals(1, pager(activity).getCurrentItem());
        assertTrue(pager(activity).getAdapter().getItem(1) instanceof DownloadFragment);
        assertTrue(((ViewGroup) bar.getChildAt(1)).getChildAt(0).isSelected());
        assertFalse(((ViewGroup) bar.getChildAt(0)).getChildAt(0).isSelected());
        bar.getChildAt(2).performClick();
        assertEquals(2, pager(activity).getCurrentItem());
        assertTrue(pager(activity).getAdapter().getItem(2) instanceof AlbumFragment);
        assertTrue(((ViewGroup) bar.getChildAt(2)).getChildAt(0).isSelected());
    }

    @Test
    public void backGoesToTheBrowserThenBackInTheTabThenOffersExitThatClearsData() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        tabBar(activity).getChildAt(2).performClick();
        // Back on any page other than the browser first returns to page 0.
        activity.onBackPressed();
        assertEquals(0, pager(activity).getCurrentItem());

        BrowserFragment fragment = (BrowserFragment) pager(activity).getAdapter().getItem(0);
        // Robolectric's shadow web view records URLs rather than fetching them, so port 9 only
        // needs to form a valid URL.
        fragment.loadUrl("http://127.0.0.1:9/a");
        Browser browser = fragment.getBrowser();
        CommonWebView webView = browser.getCurrTab().findViewById(R.id.webView);
        // Two entries pushed into the shadow's history let the first back press go back inside the
        // tab.
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:9/a");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:9/b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNotNull(browser.getCurrTab());
        // The next back press removes the tab, leaving no current tab.
        activity.onBackPressed();
        assertNull(browser.getCurrTab());

        // A history entry, a cookie and a cache file are set up so the test can show that the
        // ticked exit clears all three.
        History.addHistory("a", "http://127.0.0.1:9/a");
        CookieManager.getInstance().setCookie("http://127.0.0.1:9/", "k=v");
        File cached = new File(activity.getCacheDir(), "page.bin");
        assertTrue(cached.createNewFile());
        // The start-up licence dialog is kept so the exit dialog can be told apart from it.
        Dialog licence = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit != licence && exit.isShowing());
        ((CheckBox) exit.findViewById(R.id.cb_notice_exit_ok)).setChecked(true);
        // Confirming with cb_notice_exit_ok ticked finishes the activity and removes the history,
        // the cookie and the cache file.
        exit.findViewById(R.id.btn_notice_exit_confirm).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(History.getHistory(10, null).isEmpty());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:9/"));
        assertFalse(cached.exists());
    }

    @Test
    public void sharedTextOpensInABrowserTab() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/shared");
        MainActivity activity = start(send);
        assertEquals("http://127.0.0.1:9/shared", shownUrl(browser(activity)));

        // newIntent delivers the intent to the same activity, and the new text replaces what the
        // current tab shows.
        controller.newIntent(new Intent(send).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/again"));
        assertEquals("http://127.0.0.1:9/again", shownUrl(browser(activity)));
    }

    @Test
    public void licenceCheckRefusesShowsItsDialogAndNoStartupTaskRuns() throws Exception {
        // Counts every request the server gets; each one is answered with 500 and no body (-1).
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below for SERVER_KEY.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            // The app's API is pointed at this server before the activity starts.
            KeyValueUtil.put(ApiRequest.SERVER_KEY, "http://127.0.0.1:" + server.getAddress().getPort());
            MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            String text = ((TextView) dialog.findViewById(R.id.tv_debug)).getText().toString();
            assertTrue(text, text.contains("license verification failed"));

            // OK on the licence dialog opens the Play Store page for com.velvino.
            dialog.findViewById(R.id.btn_ok).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.velvino", store.getDataString());

            // the remote config (and the rule and script updates, the update prompt after it)
            // would post to the server
            Thread.sleep(500);
            // Half a second of real time and an idle give any start-up task time to run; zero
            // requests and no stored Remote_Config show that none ran.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, requests.get());
            assertNull(KeyValueUtil.getString("Remote_Config", null));
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
