/*
 * Handles taps on the buttons inside each row of the download task list. onChildClick takes the
 * row's "id", loads its Plan and branches on the tapped view's id. Pause, start, restart and
 * finish go to TaskController. The resolution button opens an M3U8 or MPD chooser. The more button
 * builds a popup menu, and the live switch saves its flag. For M3U8, the chosen variant passes
 * through ResolutionConsumer and resolveM3u8Async to parseM3u8 on a new thread, which fetches the
 * variant, stores the choice in the plan's extral, sets the task type and starts the task.
 */
package com.valretro.download.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSONObject;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.M3U8Task;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.juicer.view.JListView;

import activitybase.BaseActivity;

import app.util.DialogUtils;
import app.util.DocumentPickers;
import app.util.DownloadUtils;
import app.util.NetUtils;

import control.TaskController;

import dialog.FolderDialog;
import dialog.M3U8ResolutionDialog;
import dialog.MPDResolutionDialog;
import dialog.TaskFileDialog;

import guard.ActionGuard;

import res.Strings;
import res.ViewIds;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class ListClickHandler extends JListView.OnListClickListener {
    /**
     * The list that owns this handler; its context is cast to BaseActivity for dialogs, and reload
     * is called after changes that alter the list.
     */
    final TaskListView taskListView;
    /**
     * The context passed to TaskListView's constructor, used for toasts and menu strings.
     */
    final Context hostContext;

    ListClickHandler(TaskListView taskListView, Context hostContext) {
        this.taskListView = taskListView;
        this.hostContext = hostContext;
    }

    @Override
    public void onItemClick(View v, JSONObject record, int type) {
    }

    @Override
    public void onChildClick(View view, JSONObject parameter, int position) {
        // Assumes the list view sits in a BaseActivity; the dialogs, menu and pickers below all
        // need one.
        BaseActivity baseActivity = ((BaseActivity) this.taskListView.getContext());
        // "id" is written into every row's JSON by TaskListView.reload, so it ties the row back to
        // its Plan.
        long id = parameter.getLongValue("id");
        Plan plan = Plan.getPlan(id);
        int viewId = view.getId();

        if (viewId == ViewIds.btnPause) {
            // Unlike start, restart and finish, pause does not reload here; the row changes on the
            // next reload.
            TaskController.pause(this.taskListView.getContext(), id);
            return;
        }

        if (viewId == ViewIds.btnStart) {
            TaskController.start(this.taskListView.getContext(), id);
            taskListView.reload();
            return;
        }

        // 切换分辨率
        if (viewId == ViewIds.btnResolution) {
            // Type 2 is labelled M3U8 and types 5 and 6 MPD and MPD Live in TaskListView.reload;
            // other types, M3U8 Live (3) included, reach the return below with no dialog.
            int taskType = plan.type;
            String url = plan.url;
            if (taskType == 2) {
                M3U8 parsedM3U8;
                try {
                    // Reads the playlist saved in the task's own directory; null means nothing was
                    // saved, and any exception is reported as a bad file, and in both cases no
                    // dialog opens.
                    parsedM3U8 = M3U8Task.loadM3u8(DownloadTask.getTaskDir(this.taskListView.getContext(), id), url);
                    if (parsedM3U8 == null) {
                        Toast.makeText(this.hostContext, "m3u8 file not exists", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(this.hostContext, "error m3u8 file", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The consumer captures id, plan and master url so the chosen variant can be
                // fetched later off the UI thread.
                M3U8ResolutionDialog.show(baseActivity, parsedM3U8, new ResolutionConsumer(this, id, hostContext, plan, url));
            }

            if (taskType == 5 || taskType == 6) {
                Mpd mpd;
                try {
                    mpd = Mpd.readMpdFromFile(DownloadTask.getTaskDir(this.taskListView.getContext(), id), url);
                } catch (Exception e) {
                    Toast.makeText(this.hostContext, "error mpd file", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The MPD choice needs no download: it is stored and the task started directly on
                // the UI thread.
                MPDResolutionDialog.show((BaseActivity) this.taskListView.getContext(), mpd, info -> applyMpdResolution(plan, id, info));
            }
            return;
        }

        if (viewId == ViewIds.btnRestart) {
            TaskController.restart(this.taskListView.getContext(), id);
            taskListView.reload();
            return;
        }

        if (viewId == ViewIds.btnFinish) {
            TaskController.finish(this.taskListView.getContext(), id);
            taskListView.reload();
            return;
        }

        // 对每个记录的一些操作
        if (viewId == ViewIds.btnMore) {
            DialogUtils.PopupMenuBuilder menuCreator = DialogUtils.createPopupMenu(baseActivity, view);
            // 投屏显示在第一行
            if (this.taskListView.isCastEnabled() && (plan.url.contains(".m3u8")||plan.url.contains(".mpd")||plan.url.contains(".mp4"))) {
                menuCreator.addItem(this.hostContext.getString(Strings.cast), () -> castPlan(plan));
            }
            menuCreator.addItem(this.hostContext.getString(Strings.copyUrl), () -> confirmCopy(baseActivity, plan, this.hostContext));
            menuCreator.addItem(this.hostContext.getString(Strings.shareUrl), () -> confirmShare(baseActivity, plan));
            menuCreator.addItem(this.hostContext.getString(Strings.delete), () -> confirmDelete(baseActivity, id));
            menuCreator.addItem(this.hostContext.getString(Strings.deleteWithFile), () -> confirmDeleteWithFile(baseActivity, id));
            // 流媒体任务的额外操作
            if (plan.type == 2 || plan.type == 3 || plan.type == 5 || plan.type == 6) {
                menuCreator.addItem(this.hostContext.getString(Strings.taskFiles), () -> showTaskFiles(baseActivity, id));
                menuCreator.addItem(this.hostContext.getString(Strings.openFolder), () -> openFolder(plan));
            }
            menuCreator.addItem(this.hostContext.getString(Strings.changeLocation), () -> pickDirectory(this.hostContext, plan));
            menuCreator.addItem(this.hostContext.getString(Strings.reportError), () -> reportError(plan));
            menuCreator.show();
            return;
        }

        // 直播是否监听停止
        if (viewId == ViewIds.switchLiveAutoEnd) {
            // isChecked reads the state after the toggle, and that value is persisted at once
            // without a reload.
            SwitchCompat liveAutoEnd = (SwitchCompat) view;
            Plan.updateLiveAutoEnd(plan.getId(), liveAutoEnd.isChecked());
        }
    }

    private void openFolder(Plan plan) {
        FolderDialog.show(this.taskListView.getContext(), DownloadTask.getTaskDir(this.taskListView.getContext(), plan.getId()));
    }

    private static void saveDirectory(Context context, Plan plan, Uri uri) {
        // A null uri from the picker is reported and no location is stored.
        if (uri == null) {
            Toast.makeText(context, "failed to access dir", Toast.LENGTH_SHORT).show();
            return;
        }
        // Taking the persistable grant keeps read and write access to the tree after the app
        // restarts, so the stored uri stays usable.
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Plan.updateLocationUri(plan.getId(), uri);
    }

    private void pickDirectory(Context context, Plan plan) {
        DocumentPickers.openDocumentTree((BaseActivity) this.taskListView.getContext(), uri -> saveDirectory(context, plan, uri));
    }

    private void reportError(Plan plan) {
        // With no listener set the report is dropped.
        if (taskListView.getListener() != null) {
            taskListView.getListener().onReportError(plan.url);
        }
    }

    /**
     * Stores the MPD choice in the plan's extral, persists it and restarts the task; the task type
     * is left as is.
     */
    private void applyMpdResolution(Plan plan, long id, MPDResolutionInfo info) {
        plan.setExtralMPDResolutionInfo(info);
        Plan.updateExtral(id, plan.extral);
        TaskController.start(this.taskListView.getContext(), id);
    }

    private void castPlan(Plan plan) {
        if (this.taskListView.getListener() != null) {
            this.taskListView.getListener().onCast(plan.url);
        }
    }

    private void copyUrl(Plan plan, Context context) {
        NetUtils.copyText(this.taskListView.getContext(), plan.url);
        Toast.makeText(context, "copy Success", Toast.LENGTH_SHORT).show();
    }

    private void confirmCopy(BaseActivity baseActivity, Plan plan, Context context) {
        // Copy runs only through ActionGuard.runChecked with the activity; the toast shows after
        // copyText returns.
        ActionGuard.runChecked(baseActivity, () -> copyUrl(plan, context));
    }

    private void shareUrl(Plan plan) {
        NetUtils.shareText(this.taskListView.getContext(), "Share Url", plan.url);
    }

    private void confirmShare(BaseActivity baseActivity, Plan plan) {
        ActionGuard.runChecked(baseActivity, () -> shareUrl(plan));
    }

    private void onDeleteConfirmed(long id, Boolean confirmed) {
        // Passes false as the third delete argument, where the with-file path passes true.
        if (confirmed) {
            TaskController.delete(this.taskListView.getContext(), id, false);
            this.taskListView.reload();
        }
    }

    private void confirmDelete(BaseActivity baseActivity, long id) {
        DialogUtils.showConfirmDialog(baseActivity, "Delete this task?", confirmed -> onDeleteConfirmed(id, confirmed));
    }

    /**
     * Static entry so ResolutionConsumer can reach the private thread starter.
     */
    public static void resolveM3u8Async(ListClickHandler self, long id, Context context, Plan plan, String url, M3U8ResolutionInfo info) {
        self.startResolveThread(id, context, plan, url, info);
    }

    private void parseM3u8(long id, Context context, M3U8ResolutionInfo info, Plan plan, String url) {
        try {
            // Status is set to Downloading before the variant is fetched, so the row leaves the
            // Resolution state while this runs.
            Plan.updateStatus(id, "Downloading");
            // One temp file per task, so two resolves running at once do not share it.
            File m3u8File = new File(context.getCacheDir().getAbsolutePath() + "/tmp" + id + ".m3u8");
            // downloadFile writes the variant playlist to the temp file, and its return value and
            // the file's text are passed to M3U8.parse.
            M3U8 newM3u8 = M3U8.parse(
                    DownloadUtils.downloadFile(info.videoUrl, plan.getHeader(), m3u8File.getAbsolutePath(), null),
                    FileUtils.readFileToString(m3u8File, "utf-8")
            );
            m3u8File.delete();
            plan.setExtralM3U8ResolutionInfo(info);
            Plan.updateExtral(id, plan.extral);

            if (newM3u8.isLive()) {
                // A live variant becomes type 3 (M3U8 Live) and its url replaces the task url.
                Plan.changeType(id, info.videoUrl, 3);
            } else {
                // A fixed-length variant stays type 2 with the master url, and the parsed variant
                // is saved in the task directory; a failed save is only printed and the task still
                // starts.
                Plan.changeType(id, url, 2);
                try {
                    M3U8Task.saveM3u8(DownloadTask.getTaskDir(this.taskListView.getContext(), id), info.videoUrl, newM3u8);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
            TaskController.start(this.taskListView.getContext(), id);
        } catch (IOException err) {
            // Download or read failures leave the message as the remark and mark the task Failed,
            // which the list shows as a startable task with remark.
            Plan.updateRemark(id, err.getMessage());
            Plan.updateStatus(id, "Failed");
        }
    }

    private void startResolveThread(long id, Context context, Plan plan, String url, M3U8ResolutionInfo info) {
        // A plain new thread per choice; no handle is kept, so it cannot be cancelled.
        new Thread(() -> parseM3u8(id, context, info, plan, url)).start();
    }

    private void onDeleteWithFileConfirmed(long id, Boolean confirmed) {
        if (confirmed) {
            TaskController.delete(this.taskListView.getContext(), id, true);
            this.taskListView.reload();
        }
    }

    private void confirmDeleteWithFile(BaseActivity baseActivity, long id) {
        DialogUtils.showConfirmDialog(baseActivity, "Delete this task with file?", confirmed -> onDeleteWithFileConfirmed(id, confirmed));
    }

    private static void showTaskFiles(BaseActivity activity, long id) {
        TaskFileDialog.show(activity, id);
    }
}
