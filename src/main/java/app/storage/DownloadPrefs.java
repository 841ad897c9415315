/*
 * Gives the settings screen the download thread count and the sniff switch in one snapshot, and
 * hands thread count picking to DownloadHandlers.
 */
package app.storage;

import android.app.Activity;

import com.valretro.common.util.KeyValueUtil;

import downloadconfig.DownloadHandlers;

import java.util.function.Consumer;

/**
 * The settings screen's view of the download handler's config (downloadconfig.DownloadHandlers),
 * plus the sniff switch.
 */
public final class DownloadPrefs {

    private static final DownloadPrefs INSTANCE = new DownloadPrefs();

    public static DownloadPrefs getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        // A new Config on each call holds the values as they were at that moment and does not
        // follow later changes.
        Config config = new Config();
        config.threadCount = DownloadHandlers.get().getDownloadConfig().threadNumber;
        // Sniffing counts as on until a value is stored under "Sniff_Enable", the key that
        // setSniffEnabled writes.
        config.sniffEnabled = KeyValueUtil.getBoolean("Sniff_Enable", true);
        return config;
    }

    public static void setSniffEnabled(boolean enabled) {
        KeyValueUtil.put("Sniff_Enable", enabled);
    }

    public void pickThreadCount(Activity activity, Consumer<Integer> callback) {
        DownloadHandlers.get().showThreadCountDialog(activity, callback);
    }

    public static class Config {
        public int threadCount;
        public boolean sniffEnabled;
    }
}
