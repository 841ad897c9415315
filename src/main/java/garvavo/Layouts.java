/*
 * Layout resource ids from com.velvino.R, exposed as public constants under short names.
 */
package garvavo;

import com.velvino.R;

public final class Layouts {
    public static final int activityLog = R.layout.activity_log;
    public static final int activityModeSelect = R.layout.activity_mode_select;
    public static final int activityNewTask = R.layout.activity_new_task;
    public static final int activityTaskDetail = R.layout.activity_task_detail;
    public static final int itemTaskFile = R.layout.item_task_file;
}
