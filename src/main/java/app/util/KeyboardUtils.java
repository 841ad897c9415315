/*
 * Hides and shows the soft keyboard for an activity. hideSoftInput reports at once through
 * onResult whether the hide request was accepted. When it was not, onDone follows immediately.
 * When it was, onDone waits until the input method answers through the ResultReceiver, then for a
 * further 300 ms run as a dialog-less BackgroundTaskDialog task.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public KeyboardUtils() {
    }

    /**
     * 关闭软键盘. 键盘收起后延迟 300ms 回调 onDone；未能收起时立即回调 onDone
     */
    public static void hideSoftInput(final Activity activity, final KeyboardCallback callback) {
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            // The result code is not checked, so any answer from the input method leads to onDone.
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                // The wait runs on a pool thread and onDone comes through onPostExecute, so it is
                // skipped if the activity is destroyed by then.
                BackgroundTaskDialog.DialogConfig config = new BackgroundTaskDialog.DialogConfig();
                config.showDialog = false;
                BackgroundTaskDialog.runInBackground(activity, config, new BackgroundTaskDialog.TaskCallback() {
                    @Override
                    public Object doInBackground(BackgroundTaskDialog.TaskRunner taskRunner) {
                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        if (callback != null) {
                            callback.onDone();
                        }

                    }
                });
            }
        };
        boolean hidden = inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0, resultReceiver);
        if (!hidden) {
            if (callback != null) {
                callback.onResult(false);
                callback.onDone();
            }
        } else if (callback != null) {
            callback.onResult(true);
        }

    }

    public static void showSoftInput(Activity activity, View view) {
        // Focus is requested first so the keyboard attaches to this view.
        view.requestFocus();
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
    }

    public abstract static class KeyboardCallback {
        public KeyboardCallback() {
        }

        public void onResult(boolean hidden) {
        }

        public abstract void onDone();
    }
}
