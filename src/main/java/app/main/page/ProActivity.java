/*
 * Opens the pro version screen through ProVersionActivity.openProVersion, under the older name.
 */
package app.main.page;

import android.app.Activity;

import app.album.ProVersionActivity;

/**
 * The old name of ProVersionActivity.
 */
public final class ProActivity {

    public static void open(Activity activity) {
        ProVersionActivity.openProVersion(activity);
    }
}
