/*
 * Removes a child view from its parent later: the step is posted to the parent's queue, waits for
 * ActivityUtils.runWhenActive on the child's activity, then removes the child and runs the
 * optional follow-up.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewRemover {
    private static void removeViewAndRun(ViewGroup parent, View child, Runnable runnable) {
        parent.removeView(child);
        if (runnable != null)
            runnable.run();
    }

    private static void dismissViewOnActivity(View child, ViewGroup parent, Runnable runnable) {
        // The child's context must be an Activity, or this cast throws.
        ActivityUtils.runWhenActive(
                (Activity) child.getContext(),
                () -> removeViewAndRun(parent, child, runnable));
    }

    public static void removeViewSafely(ViewGroup parent, View child, Runnable runnable) {
        parent.post(() -> dismissViewOnActivity(child, parent, runnable));
    }
}
