package guard;

import activitybase.BaseActivity;

import app.main.ProGate;

/**
 * The pro gate of the task list's actions: the same as ProGate.runIfPro.
 */
public final class ActionGuard {

    public static void runChecked(BaseActivity activity, Runnable action) {
        ProGate.runIfPro(activity, action);
    }
}
