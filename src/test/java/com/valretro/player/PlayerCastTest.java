/*
 * Robolectric test of casting from the player. In-process, a DLNA renderer answers SSDP on a free
 * loopback port set through a system property, and the Wi-Fi address is faked as 127.0.0.1.
 * castFrom taps the cast button, waits for the renderer to appear in the dialog's list, taps it,
 * and expects SetAVTransportURI followed by Play. An http URL is cast unchanged. A content URI is
 * cast as an address on the local web server, which the test then starts itself to fetch the whole
 * file and a byte range.
 */
package com.valretro.player;

import static com.valretro.player.PlayerTestSupport.click;
import static com.valretro.player.PlayerTestSupport.find;
import static com.valretro.player.PlayerTestSupport.idle;
import static com.valretro.player.PlayerTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvino.R;

import app.server.WebServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import renderer.DlnaRenderer;

/** The player's cast button finds the stand-in renderer over SSDP and casts to it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerCastTest {

    /**
     * Ten bytes, so the provider reports a size of "10" and the range test expects "/10".
     */
    static final byte[] VIDEO = "0123456789".getBytes(StandardCharsets.UTF_8);

    /** The columns of a video "my clip.mp4" under content://videos; its bytes are VIDEO. */
    public static class Videos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Row values are positional, so the first projected column gets "10" and the second
            // the display name "my clip.mp4".
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{String.valueOf(VIDEO.length), "my clip.mp4"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private DlnaRenderer renderer;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 finds a free UDP port. The socket is closed before the property is set,
        // so the port is free for SSDP to use.
        try (DatagramSocket free = new DatagramSocket(0)) {
            System.setProperty("upnp.ssdp.address", "127.0.0.1:" + free.getLocalPort());
        }
        // the device's Wi-Fi address, which the local web server binds and hands to the renderer
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // The player reads its Wi-Fi address through WifiManager, so it sees 127.0.0.1.
        shadowOf(wifi).setConnectionInfo(info);
        renderer = new DlnaRenderer("Stand-in", "Living room TV");
        renderer.startRenderer();
    }

    @After
    public void tearDown() {
        renderer.stop();
        System.setProperty("upnp.ssdp.address", "127.0.0.1:1900");
    }

    /** Cast button, wait for the renderer's row, tap it, wait for both actions. */
    private void castFrom(Activity activity) throws InterruptedException {
        click(activity, R.id.cast_button);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView devices = find(dialog, ListView.class);
        // Polls for up to 100 rounds of 100 ms, about 10 s, and calls idle between sleeps so
        // discovery results reach the list.
        for (int i = 0; i < 100 && devices.getAdapter().getCount() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Stand-in", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Living room TV", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        devices.performItemClick(row, 0, 0);
        // The same wait, this time until the renderer has recorded both actions.
        for (int i = 0; i < 100 && renderer.actions.size() < 2; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(Arrays.asList("SetAVTransportURI", "Play"), renderer.actions);
    }

    @Test
    public void castsAnHttpUrlToTheRenderer() throws Exception {
        // The renderer only records the URL it is given, so this address is never fetched by the
        // test.
        String url = "http://127.0.0.1:9/movie.mp4";
        castFrom(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get());
        assertEquals(url, renderer.currentUri);
    }

    @Test
    public void castsAContentVideoThroughTheLocalWebServer() throws Exception {
        Robolectric.setupContentProvider(Videos.class, "videos");
        Application app = RuntimeEnvironment.getApplication();
        // The supplier builds a new stream each time the URI is opened.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://videos/1"), () -> new ByteArrayInputStream(VIDEO));

        castFrom(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("content://videos/1"))).get());

        // The cast address uses the Wi-Fi address, port 58080, and the display name with its space
        // encoded as '+'.
        assertTrue(renderer.currentUri, renderer.currentUri.equals("http://127.0.0.1:58080/my+clip.mp4"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WebServerService.class.getName(), started.getComponent().getClassName());
        // The cast queued WebServerService. It is built and started here by hand so its server
        // actually answers.
        WebServerService service = Robolectric.buildService(WebServerService.class, started).create().startCommand(0, 1).get();
        try (InputStream in = new URL(renderer.currentUri).openStream()) {
            assertEquals("0123456789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // a renderer seeks with byte ranges
            HttpURLConnection range = (HttpURLConnection) new URL(renderer.currentUri).openConnection();
            range.setRequestProperty("Range", "bytes=3-5");
            // A ranged request gets 206, and bytes 3 to 5 of "0123456789" are "345".
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 3-5/10", range.getHeaderField("Content-Range"));
            assertEquals("345", new String(range.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            // Destroys the service even if an assertion fails, so its server does not outlive this
            // test.
            service.onDestroy();
        }
    }
}
