/*
 * Lists download tasks, shows free space in the download directory and, for the non-pro app, a
 * custom ad. A new task passes through TaskManager.showAddDialog and then AskSaveOption.ask, and
 * is added only when that second callback runs. startDownload lets other screens use that path
 * without this fragment, while addTask seeds the dialog from the clipboard and reloads the list
 * afterwards. The task list's monitor is started in onCreateView and stopped when the view is
 * rebuilt or the fragment is destroyed. onResume recomputes free space.
 */
package app.ui;

import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.component.TaskListView;

import activitybase.BaseActivity;

import app.main.AppBase;
import resource.LayoutIds;
import resource.StringIds;
import resource.ViewIds;
import app.util.DialogUtils;
import app.util.DownloadSettings;
import app.util.NetUtils;
import app.util.StringUtils;
import app.web.ScriptManager;

import layout.ViewBuilder;

import option.AskSaveOption;

import task.TaskManager;

import java.io.File;

public final class DownloadFragment extends Fragment {
    private TaskListView taskList;
    private TextView spaceText;

    /**
     * Being static, this path only shows a toast; it reloads no visible task list.
     */
    public static void startDownload(BaseActivity activity, DownloadInfo info) {
        TaskManager.showAddDialog(activity, info, false, true, newInfo -> {
            confirmAndAddTask(activity, newInfo);
        });
    }

    private static void addTaskAndToast(BaseActivity activity, DownloadInfo info) {
        TaskManager.addTask(activity, info);
        Toast.makeText(activity, "add to download tasks", Toast.LENGTH_SHORT).show();
    }

    private static void confirmAndAddTask(BaseActivity activity, DownloadInfo info) {
        AskSaveOption.ask(activity, () -> addTaskAndToast(activity, info));
    }

    public static Fragment newInstance() {
        Fragment fragment = new DownloadFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void addTask(View view){
        String url = NetUtils.getClipboardText(getActivity());
        if (!url.startsWith("http")) { // 地址不是网页地址就用空地址
            url = "";
        }
        DownloadInfo info = new DownloadInfo(null, url);
        TaskManager.showAddDialog(((BaseActivity)getActivity()), info, false, true, newInfo -> {
            confirmAddTask(newInfo);
        });
    }

    private void addTaskFromDialog(DownloadInfo info) {
        TaskManager.addTask(getActivity(), info);
        // Reloading makes the new task show up right away.
        taskList.reload();
        Toast.makeText(getActivity(), "add success", Toast.LENGTH_SHORT).show();
    }

    private void confirmAddTask(DownloadInfo info) {
        AskSaveOption.ask(getActivity(), () -> {
            addTaskFromDialog(info);
        });
    }

    public void more(View view) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
        // The two entries differ only in the flag passed to deleteAllTasks: false for the
        // task-only entry and true for the with-files entry.
        menu.addItem(getString(StringIds.deleteAllTasks), () -> {
            confirmDeleteAll();
        });
        menu.addItem(getString(StringIds.deleteAllTasksWithFiles), () -> {
            confirmDeleteWithFiles();
        });
        menu.show();
    }

    private void confirmDeleteAll() {
        DialogUtils.showConfirmDialog(getActivity(), "Delete all tasks?", confirmed -> {
            onDeleteAllConfirmed(confirmed);
        });
    }

    private void onDeleteAllConfirmed(Boolean confirmed) {
        // On cancel nothing is deleted and the list is not reloaded.
        if (!confirmed) return;
        TaskManager.deleteAllTasks(getContext(), false);
        taskList.reload();
    }

    private void confirmDeleteWithFiles() {
        DialogUtils.showConfirmDialog(getActivity(), "Delete all tasks with files?", confirmed -> {
            onDeleteWithFilesConfirmed(confirmed);
        });
    }

    private void onDeleteWithFilesConfirmed(Boolean confirmed) {
        if (!confirmed) return;
        TaskManager.deleteAllTasks(getContext(), true);
        taskList.reload();
    }

    private void openAdUrl(JSONObject ad, View view) {
        NetUtils.openUrl(getContext(), ad.getString("url"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBuilder viewBuilder = new ViewBuilder(inflater.getContext(), LayoutIds.fragmentDownload);
        viewBuilder.bindClickHandlers(this);
        spaceText = viewBuilder.findTypedView(ViewIds.freeSpaceText, TextView.class);

        // A recreated view stops the monitor of the list it replaces.
        if (taskList != null) {
            taskList.stopMonitor();
        }
        taskList = viewBuilder.findTypedView(ViewIds.taskListView, TaskListView.class);
        // The empty view shows whenever the list holds no tasks.
        taskList.getListView().setEmptyView(viewBuilder.findView(ViewIds.emptyView));
        taskList.startMonitor();
        taskList.setListener(new TaskListView.TaskListener() {
            @Override public void onReportError(String url) {
                // The report starts with the failed URL and blank lines, then gives the same
                // diagnostic lines as the browser's feedback mail.
                StringBuilder sb = new StringBuilder("download error: " + url + "\n\n\n\n\n");
                sb.append("Package: ").append(getContext().getPackageName()).append("\n");
                sb.append("VersionCode: ").append(DownloadSettings.getVersionCode(getContext())).append("\n");
                sb.append("VersionName: ").append(DownloadSettings.getVersionName(getContext())).append("\n");
                sb.append("CPU: ").append(NetUtils.getCpuAbi());

                NetUtils.sendEmail(getContext(), ScriptManager.getFeedbackEmail(getContext()), "Video Download Error Report", sb.toString());
            }
            @Override public void onCast(String url) {}
        });

        View adView = viewBuilder.findView(ViewIds.adLayout);
        // The pro app hides the ad. Otherwise the ad comes from the "custom" object inside
        // ScriptManager's "ad" config, which must hold icon, title, subtitle and url.
        if (AppBase.get(getContext()).isProVersion()) {
            adView.setVisibility(View.GONE);
        }
        else {
            try {
                JSONObject ad = ScriptManager.getJsonObject(getContext(), "ad");
                JSONObject custom = ad.getJSONObject("custom");

                ImageView adIcon = adView.findViewById(ViewIds.adIcon);
                TextView adTitle = adView.findViewById(ViewIds.adTitle);
                TextView adContent = adView.findViewById(ViewIds.adSubtitle);

                // Glide loads the icon with the application context and a 200 ms cross-fade.
                Glide.with(getContext().getApplicationContext())
                    .load(custom.getString("icon"))
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(adIcon);
                adTitle.setText(custom.getString("title"));
                adContent.setText(custom.getString("subtitle"));
                adView.findViewById(ViewIds.adButton).setOnClickListener(v -> openAdUrl(custom, v));
                // The ad becomes visible only once every field has been set.
                adView.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {
                // Any failure while reading or applying the ad config lands here, and the ad view
                // keeps the visibility from its layout.
                e.printStackTrace();
            }
        }

        return viewBuilder.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskList != null) {
            taskList.stopMonitor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        File saveDir = DownloadSettings.getDownloadDir();
        StatFs statFs = new StatFs(saveDir.getAbsolutePath());
        long blockSize = statFs.getBlockSizeLong();
        long blockCount = statFs.getAvailableBlocksLong();
        // Free bytes are block size times available blocks. For example, 4096-byte blocks ×
        // 1,000,000 blocks gives 4,096,000,000 bytes. Both factors are longs, so large volumes do
        // not overflow an int.
        long sizeInBytes = blockSize * blockCount;
        spaceText.setText(getString(StringIds.freeSpace) + " " + StringUtils.formatSize(sizeInBytes));
    }
}
