package option;

import android.app.Activity;

import app.util.DialogUtils;

/**
 * The prompt before a download is saved as a task.
 */
public final class AskSaveOption {

    /**
     * Runs onConfirmed only when the user confirms.
     */
    public static void ask(Activity activity, Runnable onConfirmed) {
        DialogUtils.showConfirmDialog(activity, "Save this video to the download tasks?", yes -> {
            if (yes) {
                onConfirmed.run();
            }
        });
    }
}
