/*
 * Holds the helpers the player tests share. MediaServer answers every path over HTTP on a free
 * local port and logs each request's path and headers. launch builds VideoPlayerActivity through
 * its setup lifecycle. click, choose, find and touch drive views and dialogs. Steps that post work
 * to the main thread idle the main looper afterwards, so callers can assert on the result straight
 * away.
 */
package com.valretro.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.sun.net.httpserver.HttpServer;
import com.velvino.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A media server on 127.0.0.1 and the steps the player tests share. */
class PlayerTestSupport {

    /** Serves the bodies put in {@link #bodies} (anything else: a few bytes) and logs each request. */
    static class MediaServer implements AutoCloseable {
        final HttpServer server;
        /**
         * Bodies are looked up by path alone, so a query such as "?token=1" does not change which
         * body is served.
         */
        final Map<String, String> bodies = new ConcurrentHashMap<>();
        /**
         * These lists are filled on the server's thread and read on the test thread, hence the
         * concurrent lists. The handler adds to paths and headers together, so the same index in
         * both refers to the same request.
         */
        final List<String> paths = new CopyOnWriteArrayList<>();
        final List<Map<String, List<String>>> headers = new CopyOnWriteArrayList<>();

        MediaServer() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                paths.add(exchange.getRequestURI().getPath());
                headers.add(exchange.getRequestHeaders());
                // The body length is positive, so the response carries a fixed Content-Length. A
                // body registered as "" would give length 0, which this JDK server takes to mean a
                // chunked response.
                byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "media").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            // No executor is set, so requests are handled on the server's own thread, apart from
            // the test thread.
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        String lastPath() {
            // Throws IndexOutOfBoundsException if no request has been logged yet.
            return paths.get(paths.size() - 1);
        }

        String lastHeader(String name) {
            // The JDK's request Headers map looks names up without regard to case. This returns
            // only the first value, and null when the last request lacked the header.
            List<String> values = headers.get(headers.size() - 1).get(name);
            return values == null ? null : values.get(0);
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    static ActivityController<VideoPlayerActivity> launch(Intent intent) {
        // setup runs create, start, post-create, resume and visible. The idle afterwards runs work
        // the player posted to the main looper, such as the first load.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs the main-looper tasks that are due now; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ExoPlayer player(Activity activity) {
        StyledPlayerView view = activity.findViewById(R.id.player_view);
        // The cast holds only if the activity gave this view an ExoPlayer.
        return (ExoPlayer) view.getPlayer();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps row {@code index} of the list in the dialog shown last. */
    static void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // The row index serves as both position and id. If the latest dialog holds no list, find
        // returns null and this line throws a NullPointerException.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first in child order, starting with root itself, and returns the first
        // match; it returns null when no view of that type exists.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A touch on {@code view}: points are x, y pairs, one per pointer. */
    static void touch(View view, int action, float... points) {
        // Each pair of numbers makes one pointer, and an odd last number is ignored. For example,
        // four numbers make two pointers with ids 0 and 1.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Meta state, button state, device id, edge flags,
        // source and flags are 0, and both precisions are 1, so only the action, pointers and
        // coordinates carry meaning.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }
}
