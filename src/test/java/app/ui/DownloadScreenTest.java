package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyActivity;
import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.proxy.ProxyIntents;
import com.valretro.download.component.DownloadService;
import com.valretro.download.component.TaskListView;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import activitybase.BaseActivity;
import app.main.AppBase;
import app.album.ScreenTest;
import control.TaskController;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The download page as the app shows it (DownloadFragment in a BaseActivity), the download
 * service fed with the intents the screens send, and a media server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadScreenTest {

    /** The page that hosts the download fragment. */
    public static class Page extends ProxyActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            getHostActivity().getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, DownloadFragment.newInstance()).commitNow();
        }
    }

    /** Texts and endless slow streams; each requested path is recorded. */
    static final class Server extends NanoHTTPD {
        final Map<String, String> texts = new ConcurrentHashMap<>();
        final Set<String> requested = ConcurrentHashMap.newKeySet();

        Server() throws IOException {
            super("127.0.0.1", 0);
            start(SOCKET_READ_TIMEOUT, true);
        }

        String url(String path) {
            return "http://127.0.0.1:" + getListeningPort() + path;
        }

        @Override
        public Response serve(IHTTPSession session) {
            requested.add(session.getUri());
            String text = texts.get(session.getUri());
            if (text != null) return newFixedLengthResponse(Response.Status.OK, "text/plain", text);
            return newFixedLengthResponse(Response.Status.OK, "video/mp4", new InputStream() {
                @Override public int read() {
                    return 'x';
                }

                @Override public int read(byte[] b, int off, int len) throws IOException {
                    try { Thread.sleep(20); } catch (InterruptedException e) { throw new IOException(e); }
                    len = Math.min(len, 1024);
                    java.util.Arrays.fill(b, off, off + len, (byte) 'x');
                    return len;
                }
            }, 60L << 20);
        }
    }

    protected Application app;
    protected Server server;
    protected DownloadService service;
    protected ActivityController<ProxyHostActivity> controller;
    protected BaseActivity host;
    protected TaskListView taskList;

    @Before
    public void openDownloadPage() throws IOException {
        app = RuntimeEnvironment.getApplication();
        AppBase.get(app).init();
        server = new Server();
        service = Robolectric.buildService(DownloadService.class).create().get();
        controller = Robolectric.buildActivity(ProxyHostActivity.class, ProxyIntents.create(app, Page.class)).setup();
        host = controller.get();
        taskList = host.findViewById(resource.ViewIds.taskListView);
    }

    @After
    public void close() {
        for (Plan plan : Plan.getPlanList()) TaskController.delete(app, plan.getId(), false);
        pump();
        controller.destroy();
        server.stop();
    }

    /** Hands the intents that the screens sent to the download service. */
    protected void pump() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 0);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            idle();
            Thread.sleep(50);
        }
    }

    protected static Plan plan(long id) {
        Plan plan = Plan.getPlan(id);
        return plan == null ? new Plan() : plan;
    }

    /** The activity that the caller started last (for a result or not). */
    protected static BaseActivity started(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ProxyHostActivity.class, intent).setup().get();
    }

    /** Gives the caller the result that the finished screen set. */
    protected static void deliver(Activity caller, Activity screen, Intent request) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    protected static void tap(Activity activity, String text) {
        click(activity.findViewById(android.R.id.content), text);
    }

    /** Clicks the view showing the text, as a user does. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view " + text, view != null);
        // a tap on a label goes to the row that holds it
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    protected static void confirm() {
        dialog().findViewById(resourceids.R.id.btn_ok).performClick();
        idle();
    }

    /** Picks a row of the single-choice dialog shown last. */
    protected static void choose(int index) {
        JListView list = dialog().findViewById(resourceids.R.id.list_column);
        list.performItemClick(null, index, index);
        idle();
    }

    /** Taps the item of the popup menu that was shown last. */
    protected static void menu(String title) {
        ScreenTest.menu(title);
    }

    /** Opens the menu of the first task row and taps an item. */
    protected void rowMenu(String title) {
        row(0).findViewById(res.ViewIds.btnMore).performClick();
        idle();
        menu(title);
    }

    /** The task list's row at position, freshly read from the tasks and bound as shown. */
    protected View row(int position) {
        taskList.reload();
        JListView list = taskList.getListView();
        return list.getAdapter().getView(position, null, list);
    }
}
