package task;

import android.app.Activity;

import app.util.ActivityUtils;

/**
 * Runs a step of a screen on its UI thread.
 */
public class TaskRunner {
    public static void run(Activity activity, Runnable task) {
        ActivityUtils.runOnUiThread(activity, task);
    }
}
