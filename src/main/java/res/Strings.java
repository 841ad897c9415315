/*
 * Maps short names to R string ids whose resource names add a task_ prefix; for example, delete is
 * task_delete.
 */
package res;

import com.velvino.R;

/**
 * Labels of the task row's menu.
 */
public final class Strings {
    public static final int cast = R.string.task_cast;
    public static final int copyUrl = R.string.task_copy_url;
    public static final int shareUrl = R.string.task_share_url;
    public static final int delete = R.string.task_delete;
    /**
     * Deleting a task alone and deleting it together with its file use two separate labels.
     */
    public static final int deleteWithFile = R.string.task_delete_with_file;
    public static final int taskFiles = R.string.task_files;
    public static final int openFolder = R.string.task_open_folder;
    public static final int changeLocation = R.string.task_change_location;
    public static final int reportError = R.string.task_report_error;
}
