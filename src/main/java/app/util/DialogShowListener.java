/*
 * Opens the soft keyboard for an input dialog shortly after the dialog appears. When the dialog is
 * shown, a BackgroundTaskDialog task with no progress window is started, and DialogShowTask then
 * brings up the keyboard on the stored field.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

class DialogShowListener implements DialogInterface.OnShowListener {
    final Activity activity;
    final Dialog dialog;
    final EditText text;

    DialogShowListener(Activity activity, Dialog dialog, EditText etInput) {
        this.activity = activity;
        this.dialog = dialog;
        this.text = etInput;
    }

    /**
     * Runs on every show, so reopening the same dialog schedules the keyboard again.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        //设置键盘弹出事件
        BackgroundTaskDialog.DialogConfig config = new BackgroundTaskDialog.DialogConfig();
        //不需要显示提示窗口
        config.showDialog = false;

        //创建子任务，延迟弹出输入法
        BackgroundTaskDialog.runInBackground(activity, config, new DialogShowTask(this));
    }
}
