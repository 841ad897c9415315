package res;

import com.velvino.R;

/**
 * Layouts of the download task list.
 */
public final class Layouts {
    public static final int taskList = R.layout.task_list;
    public static final int taskItem = R.layout.task_item;
}
