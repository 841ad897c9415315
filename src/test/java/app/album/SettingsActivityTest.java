/*
 * Tests the settings screen's thread count, download folder, sniffing switch and ad-block switch.
 * The free build refuses the thread-count row, so the test calls the page's pickM3u8Thread by
 * reflection to reach the dialog behind the gate. The folder row's request is answered with a tree
 * URI from the Trees provider, registered under the external storage documents authority.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.velvino.R;
import com.velvino.core.Setting;

import activitybase.BaseActivity;
import app.resource.ResViewId;
import app.storage.DownloadPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SettingsActivityTest extends ScreenTest {

    /**
     * The authority the Trees provider is registered under for the folder pick.
     */
    private static final String TREES = "com.android.externalstorage.documents";

    /** A documents provider in which every folder exists. */
    public static class Trees extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row of nulls in whatever columns are asked for, so every query finds exactly
         * one row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }
        /**
         * The remaining provider operations do nothing and report no result.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static String text(BaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndChangesThreadsFolderAndSwitches() throws Exception {
        SettingsActivity.openSettings(caller);
        BaseActivity settings = started();
        // The defaults are 10 threads, a path ending in Download, and English.
        assertEquals("10", text(settings, ResViewId.threadCount));
        assertTrue(text(settings, ResViewId.downloadPath).endsWith("Download"));
        assertEquals("English", text(settings, ResViewId.language));

        // the thread count is a pro feature: the free app refuses it
        ((android.view.View) settings.findViewById(ResViewId.threadCount).getParent()).performClick();
        assertEquals("Only available in the Pro version", ShadowToast.getTextOfLatestToast());
        // No dialog opens when the row is refused.
        assertNull(ShadowDialog.getLatestDialog());
        // behind the gate, the screen asks for the count, stores it and shows it
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(settings, "page"), "pickM3u8Thread");
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(resourceids.R.id.et_input)).setText("4");
        confirm();
        // The stored count is polled with await rather than read once, giving any delayed write
        // time to land.
        await(() -> DownloadPrefs.getInstance().getConfig().threadCount == 4);
        assertEquals(4, DownloadPrefs.getInstance().getConfig().threadCount);
        assertEquals("4", text(settings, ResViewId.threadCount));

        // the download folder comes from the system folder picker
        Robolectric.setupContentProvider(Trees.class, TREES);
        ((android.view.View) settings.findViewById(ResViewId.downloadPath).getParent()).performClick();
        // The folder row starts the system tree picker for a result.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The document id has the form volume:path, and the screen shows the path part after the
        // colon with a leading slash.
        Uri tree = DocumentsContract.buildTreeDocumentUri(TREES, "primary:Movies/Velvino");
        // The pick result is delivered by hand, as RESULT_OK with the tree URI as its data.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals("/Movies/Velvino", text(settings, ResViewId.downloadPath));

        // Sniffing starts on and ad blocking starts off; each switch click flips its stored
        // setting before the next assert.
        assertTrue(DownloadPrefs.getInstance().getConfig().sniffEnabled);
        settings.findViewById(ResViewId.sniffSwitch).performClick();
        assertFalse(DownloadPrefs.getInstance().getConfig().sniffEnabled);
        assertFalse(Setting.isAdBlockEnabled());
        settings.findViewById(ResViewId.adBlockSwitch).performClick();
        assertTrue(Setting.isAdBlockEnabled());
    }
}
