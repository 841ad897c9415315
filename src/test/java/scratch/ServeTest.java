package scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import org.robolectric.RuntimeEnvironment;
import app.server.WebServerService;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ServeTest {
    static File video;
    public static class Videos extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{String.valueOf(video.length()), "my clip.mp4"});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri u) { return "video/mp4"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void serves() throws Exception {
        video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), "0123456789".getBytes());
        Robolectric.setupContentProvider(Videos.class, "test.videos");
        Application app = RuntimeEnvironment.getApplication();
        String url = WebServerService.registerVideo(app, Uri.parse("content://test.videos/1"));
        System.out.println(url);
        Intent started = shadowOf(app).getNextStartedService();
        WebServerService svc = Robolectric.buildService(WebServerService.class, started).create().startCommand(0, 1).get();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("0123456789", new String(c.getInputStream().readAllBytes()));
        assertEquals("video/mp4", c.getContentType());
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Range", "bytes=3-5");
        assertEquals(206, c.getResponseCode());
        assertEquals("345", new String(c.getInputStream().readAllBytes()));
        System.out.println(c.getHeaderField("Content-Range"));
        svc.onDestroy();
    }
}
