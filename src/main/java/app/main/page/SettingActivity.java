/*
 * Opens the settings screen through SettingsActivity.openSettings, under the older name.
 */
package app.main.page;

import android.app.Activity;

import app.album.SettingsActivity;

/**
 * The old name of SettingsActivity.
 */
public final class SettingActivity {

    public static void open(Activity activity) {
        SettingsActivity.openSettings(activity);
    }
}
