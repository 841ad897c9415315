package resource;

import com.velvino.R;

public final class StringIds {
    public static final int deleteAllTasks = R.string.download_delete_all_tasks;
    public static final int deleteAllTasksWithFiles = R.string.download_delete_all_tasks_with_files;
    public static final int freeSpace = R.string.download_free_space;
}
