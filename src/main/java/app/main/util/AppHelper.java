package app.main.util;

import android.app.Activity;

import app.web.ScriptManager;

/**
 * The old home screen's names for the remote config's share text and feedback address.
 */
public final class AppHelper {

    public static String getShareText(Activity activity) {
        return ScriptManager.getShareText(activity);
    }

    public static String getFeedbackEmail(Activity activity) {
        return ScriptManager.getFeedbackEmail(activity);
    }

    /**
     * The app is set up at application start (AppInitializer); the home screen has nothing left
     * to set up.
     */
    public static void init(Activity activity) {
    }
}
