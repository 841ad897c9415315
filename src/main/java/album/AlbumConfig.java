/*
 * Each flag in Options runs its own step, so any mix of flags works and an Options with every flag
 * false does nothing. History goes through the History entity; the cache, cookies, form data and
 * web storage go through the platform WebView classes and the activity's cache folder.
 */
package album;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.velvino.entity.History;

import org.apache.commons.io.FileUtils;

/**
 * Clears the browsing data that the options ask for.
 */
public final class AlbumConfig {

    public static class Options {
        public boolean clearHistory;
        public boolean clearCache;
        public boolean clearCookies;
        public boolean clearFormData;
        public boolean clearStorage;
    }

    public static void clear(Activity activity, Options options) {
        if (options.clearHistory) {
            History.clear();
        }
        if (options.clearCache) {
            // The WebView cache can only be cleared through a WebView, so a throwaway one is
            // created here and destroyed right after.
            WebView webView = new WebView(activity);
            webView.clearCache(true);
            webView.destroy();
            FileUtils.deleteQuietly(activity.getCacheDir());
            // deleteQuietly removes the cache folder itself, so it is recreated for later writers.
            activity.getCacheDir().mkdirs();
        }
        if (options.clearCookies) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        if (options.clearFormData) {
            WebViewDatabase.getInstance(activity).clearFormData();
        }
        if (options.clearStorage) {
            WebStorage.getInstance().deleteAllData();
        }
    }
}
