/*
 * Runs a task off the calling thread, with an optional loading dialog. runInBackground builds a
 * TaskRunner. The runner calls onPreExecute on the calling thread, shows the dialog when
 * configured, and submits doInBackground to its own cached thread pool. The result reaches
 * onPostExecute through ActivityUtils.runOnUiThread, after the dialog is dismissed. A volatile
 * cancelled flag, set when a cancelable dialog is cancelled, is checked with the activity's state
 * before starting, before the background work and after it, so a cancelled task or a destroyed
 * activity has its result dropped.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.TextView;

import resourceids.IdRes;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 关于dialog 会管理周期
 * <p>
 * 后台任务初始化时候触发onPreExecute
 * doInBackground回调函数的代码是在后台线程中执行的, onPostExecute回调函数的代码则是在UI线程中运行
 * 任务完成之后触发onPostExecute
 */
public class BackgroundTaskDialog {

    /**
     * 在后台执行任务并显示一个 Dialog。
     *
     * @param activity 持有activity 可拿到dialog的持有，避免生命周期问题
     * @param taskCallback        任务回调
     */
    public static void runInBackground(Activity activity, DialogConfig dialogConfig, final TaskCallback taskCallback) {
        TaskRunner runner = new TaskRunner(activity, dialogConfig, taskCallback);
        runner.showAndStart();
    }

    public static class TaskRunner {
        private WeakReference<Activity> activityRef;
        private DialogConfig config;
        private TaskCallback callback;

        private ExecutorService executor = Executors.newCachedThreadPool(); // 用于线程池操作
        private Dialog dialog;
        private TextView messageView;

        /**
         * Written by the dialog's cancel listener and read on the pool thread, hence volatile.
         */
        private volatile boolean cancelled = false;  // 操作取消标识

        public TaskRunner(Activity activity, DialogConfig config, final TaskCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.config = config;
            this.callback = callback;
        }

        /**
         * False once cancelled, or when the activity has been collected or destroyed.
         */
        private boolean isActive() {
            if (cancelled) {
                return false;
            }
            Activity activity = activityRef.get();
            return activity != null && !activity.isDestroyed();
        }

        private void deliverResult(Object result) {
            if (config.showDialog && dialog != null) {
                DialogUtils.dismissDialog(dialog);
            }
            callback.onPostExecute(result);
        }

        // 真正的任务逻辑下发
        private void executeInBackground() {
            if (!isActive()) {
                return;
            }
            Object result = callback.doInBackground(this);

            // Cancellation does not interrupt doInBackground; this second check is what discards
            // its result.
            if (!isActive()) return;
            ActivityUtils.runOnUiThread(activityRef.get(), () -> deliverResult(result));
        }

        /**
         * 按配置显示对话框，然后在线程池中启动后台任务
         */
        private void showAndStart() {
            // When the activity is already gone, nothing runs, not even onPreExecute.
            if (!isActive()) {
                return;
            }
            callback.onPreExecute(this);
            if (config.showDialog) {
                boolean cancelable = config.cancelable;
                DialogInterface.OnCancelListener onCancelListener = null;
                if (cancelable) {
                    onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            cancelled = true;
                            if (!executor.isShutdown()) {
                                // shutdown refuses new work but lets a running task finish; the
                                // cancelled flag keeps its result from being delivered.
                                executor.shutdown();
                                Log.d(BackgroundTaskDialog.class.getSimpleName(), "后台任务停止");
                            }
                        }
                    };
                }
                Activity activity = activityRef.get();
                String title = config.title;
                dialog = DialogUtils.createLoadingDialog(activity, title, cancelable, onCancelListener);
                // Looks up the loading text view inside the created dialog's window.
                messageView = dialog.getWindow().getDecorView().findViewById(IdRes.loadingText);
                DialogUtils.showDialog(dialog);
            }

            executor.execute(() -> {
                executeInBackground();
            });
        }
    }

    // 任务回调函数
    public static abstract class TaskCallback {
        public void onPreExecute(TaskRunner taskRunner) {

        }
        public abstract Object doInBackground(TaskRunner taskRunner);

        public abstract void onPostExecute(Object result);
    }

    public static class DialogConfig {
        /**
         * With showDialog false the task runs with no dialog, and cancelable then has no effect.
         */
        public boolean showDialog = true;
        public String title;
        public boolean cancelable = false;
    }

}
