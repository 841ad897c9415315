package downloadconfig;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.valretro.common.util.KeyValueUtil;

import activitybase.BaseActivity;
import app.util.DocumentPickers;
import app.util.DownloadSettings;
import app.util.StringUtils;

import java.io.File;
import java.util.function.Consumer;

/**
 * The download folder: a SAF tree picked by the user, else the app's Downloads storage dir.
 */
public final class LocationStore {
    private static final String KEY = "Download_Location";

    public static DocumentFile getDefault(Context context) {
        String uri = KeyValueUtil.getString(KEY, null);
        if (!StringUtils.isEmpty(uri)) {
            DocumentFile dir = fromUri(context, uri);
            if (dir != null && dir.exists()) {
                return dir;
            }
        }
        File dir = DownloadSettings.getStorageDir(context, Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return DocumentFile.fromFile(dir);
    }

    // 文件 Uri 或 SAF 树 Uri 转为目录
    public static DocumentFile fromUri(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        if ("file".equals(uri.getScheme())) {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
        return DocumentFile.fromTreeUri(context, uri);
    }

    public static String getDisplayPath(DocumentFile dir) {
        if (dir == null) {
            return "";
        }
        Uri uri = dir.getUri();
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // 如 primary:Download/video 显示为 /Download/video
        String documentId = DocumentsContract.getTreeDocumentId(uri);
        return "/" + documentId.substring(documentId.indexOf(':') + 1);
    }

    /**
     * Picks a folder with the system tree picker and keeps its grant; asDefault also stores it as
     * the folder later tasks get.
     */
    public static void select(BaseActivity activity, boolean asDefault, Consumer<DocumentFile> callback) {
        DocumentPickers.openDocumentTree(activity, uri -> {
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (asDefault) {
                KeyValueUtil.put(KEY, uri.toString());
            }
            callback.accept(DocumentFile.fromTreeUri(activity, uri));
        });
    }
}
