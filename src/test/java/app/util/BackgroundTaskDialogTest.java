/*
 * Checks BackgroundTaskDialog.runInBackground on a Robolectric host activity. doInBackground runs
 * off the main looper while a dialog is showing, and onPostExecute gets its result back on the
 * main looper, after which the dialog is closed. A second case holds the worker on a latch until
 * the host activity is destroyed, then releases it and drains the main looper. It shows that the
 * destroyed activity never receives the result.
 */
package app.util;

import static com.valretro.common.proxy.BlankPage.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.valretro.common.proxy.BlankPage;
import com.valretro.common.proxy.ProxyHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskDialogTest {

    @Test
    public void resultComesBackOnUiThreadAndDialogCloses() throws Exception {
        ProxyHostActivity activity = BlankPage.start();
        List<Object> results = new ArrayList<>();
        // The default DialogConfig is used, and the assertion below shows it puts up a dialog at
        // once.
        BackgroundTaskDialog.runInBackground(activity, new BackgroundTaskDialog.DialogConfig(), new BackgroundTaskDialog.TaskCallback() {
            @Override
            public Object doInBackground(BackgroundTaskDialog.TaskRunner taskRunner) {
                // Reports which looper the running thread sees, so the answer "worker" proves the
                // body did not run on the main thread.
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
            }

            @Override
            public void onPostExecute(Object result) {
                results.add(result);
                // The thread check is recorded second, so the expected list is the background
                // answer followed by true for delivery on the main thread.
                results.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // BlankPage.await pumps the main looper until the posted result arrives, and fails after
        // its fixed number of tries.
        await(() -> !results.isEmpty());
        assertEquals(List.of("worker", true), results);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void destroyedActivityGetsNoResult() throws Exception {
        ActivityController<ProxyHostActivity> controller =
                Robolectric.buildActivity(ProxyHostActivity.class, BlankPage.start().getIntent()).setup();
        List<Object> results = new ArrayList<>();
        BackgroundTaskDialog.DialogConfig config = new BackgroundTaskDialog.DialogConfig();
        // No dialog is needed here, because only delivery after destruction is under test.
        config.showDialog = false;
        CountDownLatch done = new CountDownLatch(1);
        BackgroundTaskDialog.runInBackground(controller.get(), config, new BackgroundTaskDialog.TaskCallback() {
            @Override
            public Object doInBackground(BackgroundTaskDialog.TaskRunner taskRunner) {
                try {
                    // Blocks the worker until the activity has been destroyed, so the result can
                    // only be produced afterwards.
                    done.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return "late";
            }

            @Override
            public void onPostExecute(Object result) {
                results.add(result);
            }
        });
        // The activity is destroyed before the latch is released, and the sleep gives the worker
        // time to return and post before the looper is idled.
        controller.pause().stop().destroy();
        done.countDown();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
