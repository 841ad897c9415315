/*
 * Gives the settings screen the calls of LocationStore for the download folder: reading the
 * default folder, showing its display path and picking a new one.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import activitybase.BaseActivity;
import downloadconfig.LocationStore;

import java.util.function.Consumer;

/**
 * The settings screen's name for the download folder store, downloadconfig.LocationStore.
 */
public final class DownloadPath {

    public static DocumentFile getDownloadDir(Context context) {
        return LocationStore.getDefault(context);
    }

    public static String getDisplayPath(DocumentFile dir) {
        return LocationStore.getDisplayPath(dir);
    }

    public static void pickDownloadDir(Activity activity, boolean asDefault, Consumer<DocumentFile> callback) {
        // The activity must be a BaseActivity; any other activity fails the cast with a
        // ClassCastException.
        LocationStore.select((BaseActivity) activity, asDefault, callback);
    }
}
