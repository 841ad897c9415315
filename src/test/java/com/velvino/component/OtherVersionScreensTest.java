/*
 * Robolectric tests that drive the home screen, the welcome screen, the file manager, the exit
 * dialog and a webapp screen end to end, each started from the intent the screen before it fires.
 * Most tests go through the same helpers: home() marks the application launched, builds
 * MainActivity and calls idle(), which runs the main looper for one second of virtual time so
 * posted work such as the licence dialog is shown. await() alternates real sleeps with idle() to
 * wait for work on other threads. Rows of a JListView are read by asking its adapter for a new
 * view, not from the screen.
 */
package com.velvino.component;

import static app.album.ScreenTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JListView;
import com.velvino.R;
import com.velvino.browser.Browser;
import com.velvino.browser.BrowserTest;
import com.velvino.entity.Bookmark;
import com.velvino.entity.History;
import com.webapp.activity.WebappActivity;
import com.webapp.core.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import activitybase.BaseApplication;
import app.main.page.DownloadActivity;
import downloadconfig.LocationStore;
import webappstub.WebappServer;

/** The old home screen, its splash and the webapp screen, started by their own intents. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

    @Test
    public void welcomeHandsSharedTextToHomeWhichOpensItInATab() throws Exception {
        // The shared URL travels as EXTRA_TEXT on an explicit intent with no ACTION_SEND, and the
        // test expects WelcomeActivity to pass it on unchanged.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/shared");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, share).setup().get();
        // The welcome screen finishes only after handing off, so the test polls for up to about
        // five seconds instead of checking at once.
        await(welcome::isFinishing);
        // Home is built from the intent the welcome screen started, so the test checks that the
        // text survives this hand-off.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();

        Browser browser = home.findViewById(R.id.browser);
        // A fresh home has exactly one tab, and it holds the shared URL.
        assertEquals(1, browser.getTabList().size());
        CommonWebView web = browser.getCurrTab().getWebview();
        assertEquals("https://example.com/shared", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void homeListsRowsDeletesBookmarkAfterConfirmAndMenuOpensPages() throws Exception {
        // The two bookmarks are added as A, then B, and the list below shows them after two fixed
        // rows.
        Bookmark.addBookmark("A", "https://a.example/");
        Bookmark.addBookmark("B", "https://b.example/");
        MainActivity home = home();
        // The licence dialog shown at start-up is checked before the list is read.
        TextView licence = ShadowDialog.getLatestDialog().findViewById(resourceids.R.id.tv_debug);
        assertTrue(licence.getText().toString().contains("license verification failed"));
        JListView list = home.findViewById(R.id.list);
        // Four rows: search at 0, video at 1, then bookmarks A at 2 and B at 3, so bookmarks keep
        // their insertion order.
        assertEquals(4, list.getAdapter().getCount());
        assertNotNull(row(list, 0).findViewById(R.id.search));
        assertNotNull(row(list, 1).findViewById(R.id.video));
        assertEquals("B", ((TextView) row(list, 3).findViewById(R.id.title)).getText().toString());

        // Deleting row 2 (bookmark A) only asks for confirmation, so the count stays 2 until OK is
        // clicked in the latest dialog.
        row(list, 2).findViewById(R.id.delete).performClick();
        idle();
        assertEquals(2, Bookmark.getBookmarkList().size());
        ShadowDialog.getLatestDialog().findViewById(resourceids.R.id.btn_ok).performClick();
        idle();
        // After confirming, only B is left and the adapter drops from 4 rows to 3.
        assertEquals("https://b.example/", Bookmark.getBookmarkList().get(0).url);
        assertEquals(3, list.getAdapter().getCount());

        // The labels are in menu order, and opened[i] records where item i leads.
        String[] items = {"Download", "File Manage", "Share App", "Feedback", "Setting"};
        String[] opened = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // The menu is opened afresh for each item, anchored on the tab_count view.
            home.more(home.findViewById(R.id.tab_count));
            menu(items[i]);
            Intent intent = shadowOf(home).getNextStartedActivity();
            // Only the download page is also built, to check that its task list view exists.
            if (i == 0) {
                DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
                assertNotNull(download.findViewById(resource.ViewIds.taskListView));
            }
            // Explicit intents are recorded by short class name, and implicit ones (share chooser,
            // feedback SENDTO) by their action.
            opened[i] = intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
        }
        assertArrayEquals(new String[]{"app.main.page.DownloadActivity", "app.base.file.manager.FileManagerActivity",
                Intent.ACTION_CHOOSER, Intent.ACTION_SENDTO, "com.valretro.common.proxy.ProxyHostActivity"}, opened);
    }

    @Test
    public void fileManagerListsDownloadFolderAndOpensAFile() throws Exception {
        // The clip is written into the default download location, so the file manager's single row
        // is this file.
        File dir = new File(LocationStore.getDefault(RuntimeEnvironment.getApplication()).getUri().getPath());
        Files.write(new File(dir, "clip.mp4").toPath(), new byte[]{1, 2, 3});
        // The application is marked launched before the activity is built, as home() does for
        // MainActivity.
        BaseApplication.from(RuntimeEnvironment.getApplication()).markLaunched();
        app.base.file.manager.FileManagerActivity files =
                Robolectric.buildActivity(app.base.file.manager.FileManagerActivity.class).setup().get();
        // The list is taken as the first child of the content view, not looked up by id.
        JListView list = (JListView) ((ViewGroup) files.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row must start a VIEW intent with type video/mp4 whose data path ends in
        // the clip's name.
        list.performItemClick(row(list, 0), 0, 0);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp4", open.getType());
        assertTrue(open.getData().getPath().endsWith("clip.mp4"));
    }

    @Test
    public void exitDialogClearsDataOnlyWhenChecked() {
        // A single history entry lets the test tell whether exiting cleared the data.
        History.addHistory("t", "https://h.example/");
        MainActivity home = home();
        // Back on home opens the exit dialog rather than finishing straight away.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(home.isFinishing());
        // With the box left unchecked, the history entry survives the exit.
        assertEquals(1, History.getHistory(10, null).size());

        // A second home instance is built, and the history stored before is still there.
        home = home();
        home.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.clear_data_check)).setChecked(true);
        // With clear_data_check ticked, the same OK click also empties the history.
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(home.isFinishing());
        assertTrue(History.getHistory(10, null).isEmpty());
    }

    @Test
    public void webappShortcutDownloadsUnpacksAndShowsPageTitle() throws Exception {
        // A temporary tree served by WebappServer: velvino/video.html, velvino/other.html and
        // velvino/css/site.css, where each page has its own title.
        File root = Files.createTempDirectory("webapps").toFile();
        new File(root, "velvino/css").mkdirs();
        Files.write(new File(root, "velvino/video.html").toPath(),
                "<html><head><title>Videos</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "velvino/other.html").toPath(),
                "<html><head><title>Other</title></head><body></body></html>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "velvino/css/site.css").toPath(), "body{}".getBytes(StandardCharsets.UTF_8));
        WebappServer server = new WebappServer(root);
        try {
            MainActivity home = home();
            // The package JSON setting is pointed at the local server after home starts and before
            // the video row is clicked.
            KeyValueUtil.put(AppConfig.PACKAGE_JSON_KEY, server.packageJsonUrl());
            JListView list = home.findViewById(R.id.list);
            // Row 1 is the video row, and clicking it starts WebappActivity.
            row(list, 1).findViewById(R.id.video).performClick();
            WebappActivity webapp = Robolectric.buildActivity(WebappActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            TextView title = webapp.findViewById(R.id.title);
            // Polls until the title is no longer empty, for up to about five seconds of real time.
            await(() -> title.getText().length() > 0);

            assertEquals("Videos", title.getText().toString());
            // The package is unpacked under filesDir/webapp/velvino and keeps the served folder
            // layout, including css/.
            File page = new File(webapp.getFilesDir(), "webapp/velvino/video.html");
            assertTrue(page.exists());
            assertEquals(View.GONE, webapp.findViewById(R.id.loading).getVisibility());
            assertTrue(new File(webapp.getFilesDir(), "webapp/velvino/css/site.css").exists());
            CommonWebView web = webapp.findViewById(R.id.web_view);
            assertEquals("file://" + page.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());

            // 页面在本窗口打开的另一页: 在新的网页应用界面中打开, 带那一页的标题
            String other = "file://" + new File(page.getParentFile(), "other.html").getAbsolutePath();
            // A true result means the web view does not load other.html itself; a new
            // WebappActivity is started for it instead.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BrowserTest.request(other, true)));
            WebappActivity next = Robolectric.buildActivity(WebappActivity.class, shadowOf(webapp).getNextStartedActivity()).setup().get();
            assertEquals("Other", ((TextView) next.findViewById(R.id.title)).getText().toString());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    /**
     * Builds home fresh on each call, calling markLaunched first and idling afterwards so that
     * start-up dialogs and posted work are done.
     */
    private static MainActivity home() {
        BaseApplication.from(RuntimeEnvironment.getApplication()).markLaunched();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return home;
    }

    /**
     * Asks the adapter for a new view for the position instead of looking up an on-screen child,
     * so rows can be used before any layout pass.
     */
    private static View row(JListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Advances the main looper's clock by one second and runs every task that falls due, including
     * delayed posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Checks up to 100 times with 50 ms of real sleep plus an idle between checks, about five
     * seconds in all. Real time is needed for work on other threads. If the condition is still
     * false, it fails with an assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

}
