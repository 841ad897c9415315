package app.main.page;

import android.app.Activity;

import album.AlbumConfig;

/**
 * The old name of AlbumConfig: clears the browsing data the options ask for; tabs are the pages'
 * stored data.
 */
public final class ClearData {

    public static class Options {
        public boolean history;
        public boolean cache;
        public boolean cookies;
        public boolean formData;
        public boolean tabs;
    }

    public static void clear(Activity activity, Options options) {
        AlbumConfig.Options config = new AlbumConfig.Options();
        config.clearHistory = options.history;
        config.clearCache = options.cache;
        config.clearCookies = options.cookies;
        config.clearFormData = options.formData;
        config.clearStorage = options.tabs;
        AlbumConfig.clear(activity, config);
    }
}
