/*
 * Adapts the library's UiTask to the type ActivityUtils.runOnUiThread takes through a task::run
 * reference, passing the activity along unchanged.
 */
package com.valretro.common.util;

import android.app.Activity;

import app.util.ActivityUtils;

/**
 * The common library's name for ActivityUtils.runOnUiThread.
 */
public final class ThreadUtil {

    public interface UiTask {
        void run();
    }

    public static void runOnUiThread(Activity activity, UiTask task) {
        ActivityUtils.runOnUiThread(activity, task::run);
    }
}
