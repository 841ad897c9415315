package app.main.util;

import android.app.Activity;

import app.license.LicenseHelper;
import app.main.AppBase;
import app.web.ScriptManager;

/**
 * The old home screen's names for the remote config's share text and feedback address, and its
 * start: the licence check of the launcher.
 */
public final class AppHelper {

    public static String getShareText(Activity activity) {
        return ScriptManager.getShareText(activity);
    }

    public static String getFeedbackEmail(Activity activity) {
        return ScriptManager.getFeedbackEmail(activity);
    }

    /**
     * The licence check that the launcher runs; this home screen has no startup tasks behind it.
     */
    public static void init(Activity activity) {
        LicenseHelper.requireLicense(activity, AppBase.get(activity).getLicenseKey(),
                ScriptManager.getPlayStoreUrl(activity), () -> { });
    }
}
