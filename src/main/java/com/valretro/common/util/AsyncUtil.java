package com.valretro.common.util;

import android.app.Activity;

import app.util.BackgroundTaskDialog;

/**
 * The common library's name for BackgroundTaskDialog.runInBackground without a dialog: the work
 * runs off the UI thread and its result comes back on it, unless the activity is gone.
 */
public final class AsyncUtil {

    /**
     * The running task, as the callback sees it.
     */
    public static final class Task {
    }

    public interface Callback {
        Object doInBackground(Task task);

        void onPostExecute(Object result);
    }

    public static void execute(Activity activity, Callback callback) {
        BackgroundTaskDialog.DialogConfig config = new BackgroundTaskDialog.DialogConfig();
        config.showDialog = false;
        BackgroundTaskDialog.runInBackground(activity, config, new BackgroundTaskDialog.TaskCallback() {
            @Override
            public Object doInBackground(BackgroundTaskDialog.TaskRunner runner) {
                return callback.doInBackground(new Task());
            }

            @Override
            public void onPostExecute(Object result) {
                callback.onPostExecute(result);
            }
        });
    }
}
