package app.main;

import android.app.Activity;

/**
 * The pro gate for screens: the same as AppBase.runIfPro.
 */
public final class ProGate {

    public static void runIfPro(Activity activity, Runnable action) {
        AppBase.get(activity).runIfPro(action);
    }
}
