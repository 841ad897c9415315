/*
 * Drives the download page end to end through the helpers of DownloadScreenTest. It covers the add
 * form filled from the clipboard or typed by hand, a playlist picked from a fake documents
 * provider, the empty list and ad banner, the bulk delete menu and a row's menu. Form screens
 * start as proxy activities. A test peeks at the request intent, builds the started screen from
 * it, taps its buttons, then delivers the screen's result to the host and confirms the dialog that
 * follows. Tasks either come from the local HTTP server, which answers unregistered paths with an
 * endless stream declared as 60 MiB, or are saved directly as finished plans with a file in the
 * cache directory.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import activitybase.BaseActivity;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.proxy.ProxyIntents;
import org.robolectric.android.controller.ActivityController;
import app.util.AppInitializer;
import app.util.StringUtils;
import app.web.ScriptManager;
import downloadconfig.LocationStore;
import garvavo.ViewIds;
import task.TaskManager;
import taskui.ModeSelectActivity;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DownloadFragmentTest extends DownloadScreenTest {

    /** Documents: a picked playlist, and folders that all exist. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns one row whatever the URI, so the same provider serves a picked file
         * and a folder tree; the projection must not be null, since the cursor and row are sized
         * from it.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // Only the display name and size columns are filled; any other requested column
                // gets null.
                row[i] = "_display_name".equals(projection[i]) ? "local.m3u8" : "_size".equals(projection[i]) ? "120" : null;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * setText replaces the field's whole text, so earlier input is dropped, not appended.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finished task whose file is on disk. */
    private long finished(int type, String name) throws Exception {
        // The file's content is its own name, so it is never empty, and whether it stays on disk
        // shows what a delete removed.
        File file = new File(app.getCacheDir(), name);
        FileUtils.writeStringToFile(file, name, "utf-8");
        Plan plan = new Plan();
        plan.url = server.url("/" + name);
        plan.type = type;
        plan.fileName = name;
        plan.status = "Finish";
        // targetUri is a file URI to the cache file, which the delete tests look for on disk
        // afterwards.
        plan.targetUri = Uri.fromFile(file).toString();
        AppInitializer.save(plan);
        return plan.getId();
    }

    @Test
    public void addsClipboardUrlThroughTheFormAsRunningTask() throws Exception {
        // No text is registered for /clip, so the server answers it with the endless video stream
        // declared as 60 MiB.
        String url = server.url("/clip");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", url));
        tap(host, "Add");
        // peek leaves the intent queued: started() consumes it to build the form, and the same
        // intent is needed again to deliver the result.
        Intent request = shadowOf(host).peekNextStartedActivity();
        BaseActivity form = started(host);

        // name and size from the response headers; over 50 MiB turns parallel on
        await(() -> "clip.mp4".equals(text(form, ViewIds.fileNameInput)));
        assertEquals(url, text(form, ViewIds.urlInput));
        // 60L << 20 is 62914560 bytes, the length the server declares, formatted as the form shows
        // sizes.
        assertEquals(StringUtils.formatSize(60L << 20), text(form, ViewIds.fileSizeText));
        // The expected Referer is the origin of the URL with a trailing slash, including the
        // server's random port.
        assertTrue(text(form, ViewIds.headersInput).contains("Referer:http://127.0.0.1:" + server.getListeningPort() + "/"));
        assertEquals("Automatic", text(form, ViewIds.taskTypeText));
        assertEquals(LocationStore.getDisplayPath(LocationStore.getDefault(app)), text(form, ViewIds.locationText));
        assertTrue(((SwitchCompat) form.findViewById(ViewIds.parallelSwitch)).isChecked());

        tap(form, "OK");
        // Waits until OK has closed the form, because deliver asserts that the screen is
        // finishing.
        await(form::isFinishing);
        deliver(host, form, request);
        // Delivering the result leads to a dialog; confirm taps its OK button, and only then is
        // the success toast expected.
        confirm();
        assertEquals("add success", ShadowToast.getTextOfLatestToast());

        Plan plan = Plan.getPlanList().get(0);
        // The stored type is 4 while the list row labels the same task Parallel.
        assertEquals(4, plan.type);
        assertEquals("clip.mp4", plan.fileName);
        assertTrue(plan.getHeader().containsKey("Referer"));
        assertEquals("Parallel", taskList.getListView().getAdapter().getItems().get(0).data.getString("taskType"));
        // await hands the queued service intents to the service each round, so the task runs and
        // the slow stream's first bytes raise fileSize.
        await(() -> plan(plan.getId()).fileSize > 0);
        assertEquals("Downloading", plan(plan.getId()).status);
    }

    @Test
    public void formWithoutClipboardUrlChecksWhatIsTyped() throws Exception {
        tap(host, "Add");
        Intent request = shadowOf(host).peekNextStartedActivity();
        BaseActivity form = started(host);
        // With an empty clipboard the URL field starts empty.
        assertEquals("", text(form, ViewIds.urlInput));
        assertEquals("Automatic", text(form, ViewIds.taskTypeText));
        type(form, ViewIds.urlInput, "m.youtube.com/watch");
        type(form, ViewIds.fileNameInput, "clip");
        // A failing OK only toasts and leaves the form open. The file name is checked before the
        // URL's policy, since the YouTube URL got the extension error first.
        tap(form, "OK");
        assertEquals("error filename without extension", ShadowToast.getTextOfLatestToast());
        type(form, ViewIds.fileNameInput, "clip.mp4");
        tap(form, "OK");
        assertEquals("unable to download youtube due to policy issues", ShadowToast.getTextOfLatestToast());
        type(form, ViewIds.urlInput, server.url("/clip").substring(7));
        tap(form, "OK");
        deliver(host, form, request);
        confirm();
        assertEquals(server.url("/clip"), Plan.getPlanList().get(0).url);
        assertEquals(1, Plan.getPlanList().get(0).type);
    }

    @Test
    public void localM3u8FilePickedInTheFormBecomesTask() throws Exception {
        // Registered under "docs", so the picked URI below resolves to the one-row cursor naming
        // local.m3u8 with size 120.
        Robolectric.setupContentProvider(Documents.class, "docs");
        // Opens the form directly with an empty URL; the callback adds as a task whatever info the
        // form returns.
        TaskManager.showAddDialog(host, new DownloadInfo(null, ""), true, true, info -> TaskManager.addTask(host, info));
        Intent request = shadowOf(host).peekNextStartedActivity();
        BaseActivity form = started(host);
        tap(form, "Select file");
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri picked = Uri.parse("content://docs/document/local.m3u8");
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Runs the main-looper work the picked result posted before the form's own result is
        // delivered.
        idle();
        // No confirm follows here: the plan is expected right after delivery.
        deliver(host, form, request);

        Plan plan = Plan.getPlanList().get(0);
        assertEquals(picked.toString(), plan.url);
        assertEquals(2, plan.type);
        // The picked name local.m3u8 is not taken as the file name; the task keeps video.mp4.
        assertEquals("video.mp4", plan.fileName);

        // the form's test page is shipped with the app
        tap(form, "M3U8 test");
        // The test page opens as another screen whose content view's first child is the WebView.
        WebView page = (WebView) ((ViewGroup) started(form).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_res/raw/app_m3u8test.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void emptyListShowsEmptyViewAndFreeSpace() {
        // Nothing has been saved in this test, so the list is empty.
        assertEquals(View.VISIBLE, host.findViewById(resource.ViewIds.emptyView).getVisibility());
        assertEquals(0, taskList.getListView().getAdapter().getCount());
        String space = text(host, resource.ViewIds.freeSpaceText);
        // Free space depends on the machine, so only the prefix and that some figure follows it
        // are checked.
        assertTrue(space, space.startsWith("Free space: "));
        assertTrue(space.length() > "Free space: ".length());
        assertEquals(View.GONE, host.findViewById(resource.ViewIds.adLayout).getVisibility());
    }

    @Test
    public void freeVersionShowsConfiguredAdThatOpensItsUrl() {
        // The ad config is saved before a second page is built, so this new page is created with
        // the config already present.
        ScriptManager.saveConfig("{\"ad\":{\"custom\":{\"icon\":\"" + server.url("/icon.png") + "\",\"title\":\"Ad title\","
                + "\"subtitle\":\"Ad text\",\"url\":\"" + server.url("/ad") + "\"}}}");
        ActivityController<ProxyHostActivity> page = Robolectric.buildActivity(ProxyHostActivity.class, ProxyIntents.create(app, Page.class)).setup();
        assertEquals(View.VISIBLE, page.get().findViewById(resource.ViewIds.adLayout).getVisibility());
        assertEquals("Ad text", text(page.get(), resource.ViewIds.adSubtitle));
        page.get().findViewById(resource.ViewIds.adButton).performClick();
        assertEquals(Uri.parse(server.url("/ad")), shadowOf(page.get()).getNextStartedActivity().getData());
        // This controller is separate from the fixture's, so the test destroys it itself; close()
        // only destroys the fixture's one.
        page.destroy();
    }

    @Test
    public void deletesAllTasksWithAndWithoutFiles() throws Exception {
        finished(1, "a.mp4");
        tap(host, "More");
        // The first pass removes task records only, the second records and files, each behind a
        // confirm dialog.
        menu("Delete all tasks");
        confirm();
        assertTrue(Plan.getPlanList().isEmpty());
        assertTrue(new File(app.getCacheDir(), "a.mp4").exists());

        finished(1, "b.mp4");
        tap(host, "More");
        menu("Delete all tasks with files");
        confirm();
        assertTrue(Plan.getPlanList().isEmpty());
        assertFalse(new File(app.getCacheDir(), "b.mp4").exists());
        // Both passes left no task, so the empty view is back.
        assertEquals(View.VISIBLE, host.findViewById(resource.ViewIds.emptyView).getVisibility());
    }

    @Test
    public void rowMenuGatesSharingDeletesAndShowsAndMovesFolders() throws Exception {
        // gone is saved first and kept second; the row-0 actions below all land on kept, so kept
        // is listed first.
        long gone = finished(2, "d.mp4");
        long kept = finished(2, "c.mp4");
        File taskDir = new File(DownloadTask.getTaskDir(app, kept));
        // A segment file in kept's task directory gives Open folder something to list.
        FileUtils.writeStringToFile(new File(taskDir, "seg.ts"), "12345", "utf-8");

        // copy and share are pro actions: the free app refuses them
        rowMenu("Copy URL");
        assertEquals("Only available in the Pro version", ShadowToast.getTextOfLatestToast());
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        rowMenu("Share URL");
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        rowMenu("Open folder");
        // The folder dialog shows the task directory's path followed by its listing.
        String listing = ((TextView) dialog().findViewById(resourceids.R.id.tv_debug)).getText().toString();
        assertTrue(listing, listing.contains("seg.ts") && listing.startsWith(taskDir.getPath()));
        rowMenu("Task files");
        // Task files opens a proxy page; its extra names the page class.
        assertEquals(ModeSelectActivity.class.getName(), shadowOf(host).getNextStartedActivity().getStringExtra("proxy.page"));

        // Registered under the external storage authority, so the tree URI built below resolves
        // against this provider.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        rowMenu("Change location");
        // Change location asks for a folder tree, not a single document.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies");
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The picked tree URI is stored as kept's location, as is.
        assertEquals(tree.toString(), Plan.getPlan(kept).location);

        // deleting asks first; closing the question keeps the task
        rowMenu("Delete");
        dialog().findViewById(resourceids.R.id.iv_close).performClick();
        assertNotNull(Plan.getPlan(kept));
        rowMenu("Delete");
        confirm();
        assertEquals(null, Plan.getPlan(kept));
        // Plain Delete removed kept's record but left c.mp4 on disk.
        assertTrue(new File(app.getCacheDir(), "c.mp4").exists());

        // With kept gone, row 0 is now gone's task, so this removes it together with d.mp4.
        rowMenu("Delete with file");
        confirm();
        assertEquals(null, Plan.getPlan(gone));
        assertFalse(new File(app.getCacheDir(), "d.mp4").exists());
    }
}
