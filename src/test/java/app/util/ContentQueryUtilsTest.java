/*
 * Registers a small ContentProvider under the "docs" authority and checks
 * ContentQueryUtils.queryColumns against it. A URI whose path ends in "/1" yields the first row's
 * values as strings, so the int size 1234 comes back as "1234". Any other URI gives an empty
 * cursor and a null result, and the cursor is closed afterwards. The test also checks that
 * parseUri turns a plain file path into a file URI.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentQueryUtilsTest {

    /** A provider with one row of a picked document's name and size. */
    public static class Docs extends ContentProvider {
        /**
         * Keeps the cursor of the latest query, so the test can check that queryColumns closed it.
         */
        static MatrixCursor last;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = last = new MatrixCursor(new String[]{"_display_name", "_size"});
            if (uri.getPath().endsWith("/1")) cursor.addRow(new Object[]{"movie.mp4", 1234});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void readsTheFirstRowOrNothing() {
        Robolectric.setupContentProvider(Docs.class, "docs");
        String[] columns = {"_display_name", "_size"};
        assertArrayEquals(new String[]{"movie.mp4", "1234"}, ContentQueryUtils.queryColumns(
                RuntimeEnvironment.getApplication(), Uri.parse("content://docs/1"), columns));
        assertNull(ContentQueryUtils.queryColumns(
                RuntimeEnvironment.getApplication(), Uri.parse("content://docs/2"), columns));
        // Docs.last is the cursor from the second, empty query, so this shows the cursor is closed
        // on the null path too.
        assertTrue(Docs.last.isClosed());
        assertEquals("file:///sdcard/a.srt", ContentQueryUtils.parseUri("/sdcard/a.srt").toString());
    }
}
