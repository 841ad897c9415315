/*
 * Lists the files stored for one download task and lets the user force a merge of them. onCreate
 * builds the task directory from the storage download folder plus "/.tasks/<id>/", shows it with
 * the merge mode, and fills the list; tapping a row opens that file. forceMerge picks a merge-data
 * builder and a merger from the plan type and shows a loading dialog. It reports the result on the
 * UI thread and offers LogActivity with the same directory when the merge fails.
 */
package taskui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.download.api.MergeResult;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.LiveStreamDownloader;
import com.valretro.download.core.M3U8Task;
import com.valretro.download.core.MpdTask;
import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8MergeData;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.juicer.view.JListView;

import app.util.ActivityUtils;
import app.util.DialogUtils;
import app.util.DownloadSettings;
import app.util.NetUtils;
import app.util.StringUtils;

import garvavo.Layouts;
import garvavo.ViewIds;

import m3u8merge.M3U8Merger;
import mpdmerge.DashUtils;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

public final class TaskDetailActivity extends ProxyActivity {

    private long taskId;
    private String mergeMode;

    private JListView fileList;

    private String downloadDir;
    /**
     * Rebuilds the list from scratch: it clears without notifying, adds one row per regular file,
     * and notifies once at the end. Subdirectories are skipped, and a missing directory leaves the
     * list empty.
     */
    private void loadFiles() {
        fileList.getAdapter().clear(false);
        File dir = new File(downloadDir);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                // shorter names first
                Arrays.sort(files, (f1, f2) -> {
                    // Files with names of equal length compare as 0, and Arrays.sort on objects is
                    // stable, so such files keep the order listFiles returned.
                    if (f1.getName().length() > f2.getName().length()) return 1;
                    else if (f1.getName().length() < f2.getName().length()) return -1;
                    else return 0;
                });
                for (File f : files) {
                    if (f.isFile()) {
                        JSONObject item = new JSONObject();
                        // The number is the row count so far plus one, for example "3. " for the
                        // third file; skipped directories take no number.
                        item.put("index", fileList.getAdapter().getItems().size() + 1 + ". ");
                        item.put("title", f.getName());
                        item.put("size", StringUtils.formatSize(f.length()));
                        item.put("path", f.getAbsolutePath());
                        fileList.addItem(item, Layouts.itemTaskFile, false);
                    }
                }
            }
        }
        fileList.getAdapter().notifyDataSetChanged();
    }

    public static void start(Context ctx, long taskId, String mode) {
        Intent intent = ProxyActivity.createIntent(ctx, TaskDetailActivity.class);
        intent.putExtra("taskId", taskId);
        intent.putExtra("type", mode);
        ctx.startActivity(intent);
    }

    /**
     * The chosen codec is kept only in the text view, and forceMerge reads it back from there.
     * Without-transcoding mode refuses any change.
     */
    public void audioCodec(View view) {
        if (mergeMode.equals("without-transcoding")) {
            Toast.makeText(getContext(), "not support", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] codecArray = new String[]{"copy", "aac"};
        DialogUtils.showSingleChoice(getHostActivity(), "Select Audio Codec", codecArray, index -> {
            String codec = codecArray[index];
            findView(ViewIds.audioCodecText, TextView.class).setText(codec);
        });
    }

    public void forceMerge(View view) {
        // The dialog is shown before any work and is dismissed by the callback, by the default
        // branch, or in the catch block.
        Dialog progress = DialogUtils.createLoadingDialog(getHostActivity(), "merging", false, null);
        DialogUtils.showDialog(progress);
        Plan plan = Plan.getPlan(taskId);
        String audioCodec = findView(ViewIds.audioCodecText, TextView.class).getText().toString();
        Consumer<MergeResult> callback = new Consumer<MergeResult>() {
            @Override
            public void accept(MergeResult result) {
                // The merge result is handled through runOnUiThread before any dialog is shown.
                ActivityUtils.runOnUiThread(getHostActivity(), () -> {
                    DialogUtils.dismissDialog(progress);
                    if (result.success) {
                        DialogUtils.showTextDialog(getHostActivity(), "Merge finish");
                    } else {
                        DialogUtils.showConfirmDialog(getHostActivity(), "Merge failed, go to see logs?", new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean yes) {
                                if (yes) {
                                    LogActivity.start(getHostActivity(), downloadDir);
                                }
                            }
                        });
                    }
                });
            }
        };
        try {
            // Types 2 and 3 merge M3U8 data (regular and live) and types 5 and 6 merge MPD data.
            // Any other type starts no merge and closes the loading dialog.
            switch (plan.type) {
                case 2: {
                    // Each branch attaches the plan to the built data, then hands that data, the
                    // mode and the codec to the matching merger.
                    M3U8MergeData mergeData = M3U8Task.buildMergeData(taskId, downloadDir);
                    mergeData.plan = plan;
                    M3U8Merger.merge(getContext(), mergeData, mergeMode, audioCodec, callback);
                    break;
                }
                case 3: {
                    M3U8MergeData mergeData = M3U8LiveTask.buildMergeData(taskId, downloadDir);
                    mergeData.plan = plan;
                    M3U8Merger.merge(getContext(), mergeData, mergeMode, audioCodec, callback);
                    break;
                }
                case 5: {
                    MPDMergeData mpdMergeData = MpdTask.buildMergeData(taskId, downloadDir);
                    mpdMergeData.plan = plan;
                    DashUtils.merge(getContext(), mpdMergeData, mergeMode, audioCodec, callback);
                    break;
                }
                case 6: {
                    MPDMergeData mpdMergeData = LiveStreamDownloader.buildMergedMpd(taskId, downloadDir);
                    mpdMergeData.plan = plan;
                    DashUtils.merge(getContext(), mpdMergeData, mergeMode, audioCodec, callback);
                    break;
                }
                default:
                    DialogUtils.dismissDialog(progress);
                    break;
            }
        } catch (Exception e) {
            // A builder or merger that throws right away closes the dialog and shows the message
            // in a toast. Failures reported later arrive through the callback instead.
            e.printStackTrace();
            DialogUtils.dismissDialog(progress);
            Toast.makeText(getContext(), "merge fail: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(Layouts.activityTaskDetail);
        taskId = getIntent().getLongExtra("taskId", 0);
        // This is the mode string that ModeSelectActivity passes: "hardware", "software" or
        // "without-transcoding".
        mergeMode = getIntent().getStringExtra("type");
        // For example, task 42 gives "<storage>/.tasks/42/"; the trailing slash lets LogActivity
        // append "log" directly.
        downloadDir = DownloadSettings.getStorageDir(getContext(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/.tasks/" + taskId + "/";
        findView(ViewIds.downloadDirText, TextView.class).setText(downloadDir);
        findView(ViewIds.typeText, TextView.class).setText(mergeMode);

        fileList = findView(ViewIds.fileList, JListView.class);
        fileList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View itemView, JSONObject data, int position) {
                // Each row opens the absolute path stored for it when the list was loaded.
                NetUtils.openFile(getContext(), data.getString("path"));
            }
        });
        loadFiles();
    }
}
