package app.album;

import android.app.Activity;
import android.widget.Toast;

import album.AlbumConfig;

/**
 * The settings screen's "clear cache": the browser cache and the app's cache folder.
 */
public final class CacheClearer {

    public static void clear(Activity activity) {
        AlbumConfig.Options options = new AlbumConfig.Options();
        options.clearCache = true;
        AlbumConfig.clear(activity, options);
        Toast.makeText(activity, "Cache cleared", Toast.LENGTH_SHORT).show();
    }
}
