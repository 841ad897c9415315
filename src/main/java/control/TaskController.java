/*
 * Drives one download task by its id. Each method updates the task's Plan row where that is
 * needed, then sends DownloadService an intent that carries an action (Start, Stop or Finish) and
 * the id. restart is built from Stop followed by start. delete reads the plan before removing it,
 * so the finished file can still be located.
 */
package control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.valretro.download.component.DownloadService;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.Plan;

import app.util.StringUtils;

import java.io.File;

/**
 * Start, pause, restart, finish and delete one task through DownloadService's actions.
 */
public final class TaskController {

    /**
     * The service reads these two extras, "action" and "taskId".
     */
    private static Intent createIntent(Context context, String action, long id) {
        return new Intent(context, DownloadService.class).putExtra("action", action).putExtra("taskId", id);
    }

    public static void start(Context context, long id) {
        Plan.updateStatus(id, "Downloading");
        context.startForegroundService(createIntent(context, "Start", id));
    }

    // 暂停后的任务显示为 Failed, 列表才会给出开始按钮
    public static void pause(Context context, long id) {
        Plan.updateStatus(id, "Failed");
        context.startService(createIntent(context, "Stop", id));
    }

    // 丢弃已下载的内容, 从头开始
    public static void restart(Context context, long id) {
        // Stop is sent first, then the task's leftovers are cleaned up and its target uri and
        // progress are reset to zero, so start begins from nothing and marks the row Downloading
        // again.
        context.startService(createIntent(context, "Stop", id));
        DownloadTask.cleanUp(context, id);
        Plan.updateTargetUri(id, null);
        Plan.updateProgress(id, null, 0, 0);
        start(context, id);
    }

    public static void finish(Context context, long id) {
        context.startService(createIntent(context, "Finish", id));
    }

    /**
     * The row goes first, so the service's Stop cleans the task folder up; withFile also deletes
     * the finished file.
     */
    public static void delete(Context context, long id, boolean withFile) {
        // Read before the row is deleted, because its target uri is needed afterwards.
        Plan plan = Plan.getPlan(id);
        Plan.delete(id);
        context.startService(createIntent(context, "Stop", id));
        // A file uri is deleted straight from disk; any other scheme goes through DocumentFile.
        if (withFile && plan != null && !StringUtils.isEmpty(plan.targetUri)) {
            Uri uri = Uri.parse(plan.targetUri);
            if ("file".equals(uri.getScheme())) {
                new File(uri.getPath()).delete();
            } else {
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                if (file != null) file.delete();
            }
        }
    }
}
