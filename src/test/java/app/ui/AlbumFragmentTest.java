/*
 * Runs the album page under Robolectric against a fake media store. A content provider under the
 * authority "media" answers queries from an in-memory SQLite table, which setUp fills with four
 * videos, and a bare host activity adds the page's fragment. Most tests set the storage
 * permission, start the host, then poll the grid or list adapters with await, because the adapters
 * fill only after the main looper has been idled for a while. The later tests follow a tap from
 * the grid into the album screen, and from its list into the player.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.player.VideoPlayerActivity;
import com.velvino.R;

import activitybase.BaseActivity;
import app.main.AppBase;
import app.album.AlbumActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    /** MediaStore's video table, from the rows each test inserts. */
    public static class Media extends ContentProvider {
        /**
         * Shared by the provider and setUp, and replaced with a fresh in-memory database before
         * each test, so rows never carry over between tests.
         */
        static SQLiteDatabase db;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Ignores the URI, so every query under the authority reads the same table; grouping
            // and having are null, and projection, selection, arguments and sort order come
            // straight from the caller.
            return db.query("video", p, s, a, null, null, o);
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes through the provider are no-ops; rows come only from setUp.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The page as the main screen holds it. */
    public static class Host extends BaseActivity {
        AlbumFragment fragment = AlbumFragment.newInstance();
        @Override protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            FrameLayout root = new FrameLayout(this);
            // The fragment is added into this container id, so the root needs it before the
            // transaction below.
            root.setId(1);
            setContentView(root);
            // commitNow attaches the fragment synchronously, so its views exist once setup returns
            // and findViewById on the host can reach them.
            getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppBase.get(app).init();
        // A null path gives an in-memory database, so each test starts from only the four rows
        // below.
        Media.db = SQLiteDatabase.create(null);
        Media.db.execSQL("create table video(_id integer primary key, _display_name, duration,"
                + " _size, date_modified, width, height, mime_type, resolution, bucket_display_name)");
        Robolectric.setupContentProvider(Media.class, "media");
        // Two Camera videos, one Movies video and one with no bucket make three albums; within
        // Camera, id 1 has the larger date_modified (300 against 200).
        video(1, "a.mp4", "Camera", 300);
        video(2, "b.mp4", "Camera", 200);
        video(3, "c.mp4", "Movies", 100);
        video(4, "d.mp4", null, 50);
    }

    private void video(long id, String name, String bucket, long modified) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("_display_name", name);
        // Every video gets the same duration (61000) and size (2048); only id, name, bucket and
        // date differ.
        v.put("duration", 61000);
        v.put("_size", 2048);
        v.put("date_modified", modified);
        v.put("bucket_display_name", bucket);
        Media.db.insert("video", null, v);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 10 ms sleep, about two seconds, each idling the main looper so
        // posted work can run; the final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Host startHost() {
        // setup() drives the activity through create, start and resume, so the fragment's layout
        // exists before the test reads views.
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void withoutPermissionShowsThePermissionViewWhoseButtonAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host host = startHost();
        assertEquals(View.VISIBLE, host.findViewById(R.id.permissionLayout).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.contentLayout).getVisibility());
        host.findViewById(R.id.auth).performClick();
        // The array the click asked the system for is handed back unchanged in the result below.
        String[] asked = shadowOf(host).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        // granted: the page turns to the albums
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is set before the result, so a check of the permission at this point also
        // succeeds.
        host.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, host.findViewById(R.id.contentLayout).getVisibility());
    }

    @Test
    public void anInterruptedPermissionRequestGrantsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host host = startHost();
        host.findViewById(R.id.auth).performClick();
        // the system answers an interrupted request with no results
        host.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals("please allow permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withPermissionShowsVideosGroupedByBucketAsAlbums() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host host = startHost();
        GridView grid = host.findViewById(R.id.gridView);
        // Three albums: Camera, Movies and the group of videos with no bucket.
        await(() -> grid.getAdapter().getCount() == 3);
        // Position 1 is Camera; position 0, checked below, is the bucketless group.
        View camera = grid.getAdapter().getView(1, null, grid);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.name)).getText().toString());
        assertEquals("2 videos", ((TextView) camera.findViewById(R.id.label)).getText().toString());
        // videos of no bucket are album "0"; the newest video of an album is its cover
        assertEquals("0", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.name)).getText().toString());
        // The cover is video id 1, the Camera video with date_modified 300 rather than 200.
        assertEquals("content://media/external/video/media/1", ((JSONObject) grid.getAdapter().getItem(1)).getString("cover"));
    }

    @Test
    public void tappingAnAlbumListsItsVideos() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host host = startHost();
        GridView grid = host.findViewById(R.id.gridView);
        await(() -> grid.getAdapter().getCount() == 3);
        // Position 1 is Camera, so the album screen should open under that title.
        grid.performItemClick(null, 1, 1);
        // The click only records the intent; building AlbumActivity from it runs the screen as the
        // system would.
        Intent albumIntent = shadowOf(host).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        assertEquals("Camera", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
        ListView list = album.findViewById(R.id.videoList);
        // Camera holds two videos; row 1 is b.mp4 (date_modified 200), so row 0 is a.mp4 (300).
        await(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("b.mp4", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void tappingAVideoOpensThePlayer() throws Exception {
        Host host = startHost();
        // No permission is set here; the album screen is started directly for the album named "0",
        // the bucketless group.
        AlbumActivity.start(host, "0");
        Intent albumIntent = shadowOf(host).getNextStartedActivity();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        ListView list = album.findViewById(R.id.videoList);
        // Only d.mp4 (id 4) has no bucket, so the list holds one row.
        await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // The player gets the whole album as a JSON array in playList plus the tapped index, so
        // index 0 has to map to video id 4.
        Intent player = shadowOf(album).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("playListIndex", -1));
        assertEquals("content://media/external/video/media/4",
                JSON.parseArray(player.getStringExtra("playList")).getJSONObject(0).getString("videoUri"));
    }
}
