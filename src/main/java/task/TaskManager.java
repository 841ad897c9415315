/*
 * Turns a DownloadInfo into a stored download plan and starts it, opens the new-task form for an
 * info, and deletes every stored plan through TaskController. addTask fills a Plan from the info
 * and from the global download config, and saves it through AppInitializer. It then passes only
 * the plan's id to TaskController.start and returns that same id. getType picks the plan's numeric
 * type from the info's task type, URL and MIME type.
 */
package task;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.core.Plan;
import com.valretro.download.enums.TaskType;

import activitybase.BaseActivity;
import app.util.AppInitializer;
import app.util.StringUtils;
import control.TaskController;
import downloadconfig.DownloadHandlers;
import taskui.NewTaskActivity;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Adds tasks from a DownloadInfo and deletes them all.
 */
public final class TaskManager {

    public static void showAddDialog(BaseActivity activity, DownloadInfo info, boolean enableLocalM3U8,
                                     boolean enableParallel, Consumer<DownloadInfo> callback) {
        NewTaskActivity.startForResult(activity, info, enableLocalM3U8, enableParallel, callback);
    }

    public static long addTask(Context context, DownloadInfo info) {
        Plan plan = new Plan();
        plan.url = info.url;
        plan.type = getType(info);
        // When StringUtils.isEmpty reports the name empty, the plan falls back to video.mp4.
        plan.fileName = StringUtils.isEmpty(info.fileName) ? "video.mp4" : info.fileName;
        plan.location = info.location;
        // The header map is stored as one JSON string, not as a map.
        plan.headers = JSON.toJSONString(info.headers);
        plan.extral = info.extral;
        plan.status = "Downloading";
        plan.liveAutoEnd = DownloadHandlers.get().getDownloadConfig().liveAutoEnd ? 1 : 0;
        // The save comes before TaskController.start because start receives only the id, read from
        // the plan after the save.
        AppInitializer.save(plan);
        TaskController.start(context, plan.getId());
        return plan.getId();
    }

    // 1 文件, 2 M3U8, 4 并行, 5 MPD, 7 FLV直播, 8 TS直播
    private static int getType(DownloadInfo info) {
        // Live task types are checked before any URL or MIME match: an info with taskType TS_Live
        // and a .m3u8 URL gets 8, not 2.
        if (info.taskType == TaskType.FLV_Live) return 7;
        if (info.taskType == TaskType.TS_Live) return 8;
        String url = info.url.toLowerCase(Locale.ROOT);
        String mimeType = info.mimeType == null ? "" : info.mimeType.toLowerCase(Locale.ROOT);
        // Matches are lowercase substring tests, and M3U8 is tested before MPD, so a URL that
        // contains both .m3u8 and .mpd gets 2.
        if (url.contains(".m3u8") || mimeType.contains("mpegurl")) return 2;
        if (url.contains(".mpd") || mimeType.contains("dash+xml")) return 5;
        // The parallel flag only decides between 4 and 1 once no live type, M3U8 or MPD has
        // matched.
        return info.parallel ? 4 : 1;
    }

    public static void deleteAllTasks(Context context, boolean withFiles) {
        for (Plan plan : Plan.getPlanList()) {
            TaskController.delete(context, plan.getId(), withFiles);
        }
    }
}
