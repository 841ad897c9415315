package dialog;

import android.app.Activity;
import android.content.Context;

import app.util.DialogUtils;
import app.util.StringUtils;

import java.io.File;

/**
 * Shows the path of a task folder and the files in it with their sizes.
 */
public final class FolderDialog {

    public static void show(Context context, String dir) {
        StringBuilder text = new StringBuilder(dir).append("\n");
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                text.append("\n").append(file.getName()).append("  ").append(StringUtils.formatSize(file.length()));
            }
        }
        DialogUtils.showTextDialog((Activity) context, text.toString());
    }
}
