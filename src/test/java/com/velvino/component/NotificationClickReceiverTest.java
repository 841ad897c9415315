/*
 * Robolectric test of the download service's notifications: it shows a finished and a running
 * notification, fires each one's content intent through tap, and checks what starts, a viewer for
 * the finished file and the main screen brought to the top for the running one.
 */
package com.velvino.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valretro.download.component.DownloadService;
import com.valretro.download.core.Plan;
import com.velvino.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppInitializer;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickReceiverTest {

    /** Taps the notification: sends its content intent and returns the activity it starts. */
    private static Intent tap(Application app, int notificationId) throws Exception {
        // Reads the posted notification by id from the shadow manager; the sent intent's work is
        // run by idle before the started activity is taken from the application.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(notificationId);
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappingAFinishedDownloadOpensTheFileAndARunningOneBringsMainActivityBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        Plan plan = new Plan();
        plan.fileName = "clip.mp4";
        plan.targetUri = "file:///sdcard/Download/clip.mp4";
        // Saved before the notification is shown; the plan's id is read from it afterwards.
        AppInitializer.save(plan);

        service.showCompleteNotification(plan);
        // The finished notification's id counts down from Integer.MAX_VALUE by the plan id, e.g.
        // id 1 gives 2147483646.
        Intent open = tap(app, Integer.MAX_VALUE - plan.getId().intValue());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file:///sdcard/Download/clip.mp4", open.getDataString());
        assertEquals("video/mp4", open.getType());

        // The running notification is then read under the fixed id 12580.
        service.updateNotification();
        Intent back = tap(app, 12580);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Only the CLEAR_TOP bit is checked, so other flags may also be set.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
