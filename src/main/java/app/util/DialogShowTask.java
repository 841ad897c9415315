/*
 * Runs the delayed keyboard step for DialogShowListener: doInBackground only sleeps 50 ms, and
 * onPostExecute then shows the soft input on the listener's field if that dialog is still showing.
 */
package app.util;

import android.app.Dialog;

class DialogShowTask extends BackgroundTaskDialog.TaskCallback {
    final DialogShowListener listener;

    DialogShowTask(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public Object doInBackground(BackgroundTaskDialog.TaskRunner taskRunner) {
        try {
            // An interrupted sleep is printed, and the keyboard step still follows.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        Dialog dialog = listener.dialog;
        //如果窗口还在显示，那么弹出输入法
        if (dialog != null && dialog.isShowing()) {
            //显示输入法
            KeyboardUtils.showSoftInput(listener.activity, listener.text);
        }
    }
}
