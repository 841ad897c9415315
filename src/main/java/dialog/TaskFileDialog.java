package dialog;

import activitybase.BaseActivity;

import taskui.ModeSelectActivity;

/**
 * A task's files: the merge-mode screen, which leads to the file list and the forced merge.
 */
public final class TaskFileDialog {

    public static void show(BaseActivity activity, long taskId) {
        ModeSelectActivity.start(activity, taskId);
    }
}
