/*
 * Posts work to an activity's UI thread only while that activity can still take it.
 */
package app.util;

import android.app.Activity;

public class ActivityUtils {

    private static boolean isActive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * activity 为 null 或已销毁时不执行
     */
    public static void runOnUiThread(Activity activity, Runnable runnable) {
        // Unlike runWhenActive, this still runs for an activity that is finishing but not yet
        // destroyed.
        if (activity != null && !activity.isDestroyed()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * activity 没有结束时在 UI 线程执行，否则丢弃
     */
    public static void runWhenActive(Activity activity, Runnable runnable) {
        if (isActive(activity)) {
            activity.runOnUiThread(runnable);
        }
    }
}
