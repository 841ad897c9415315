/*
 * Lists the files of the default download folder and opens a tapped one. onCreate builds the list
 * view in code and adds one row per file from LocationStore, holding its name, formatted size and
 * uri. The click listener hands that row's uri to NetUtils.openFile. The list is filled only once,
 * so files added later show up only when the screen is opened again.
 */
package app.base.file.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JListView;
import com.velvino.R;

import activitybase.BaseActivity;
import app.util.NetUtils;
import app.util.StringUtils;
import downloadconfig.LocationStore;

import java.io.File;

/**
 * The files of the download folder; tapping one opens it with an app that can.
 */
public final class FileManagerActivity extends BaseActivity {

    public static void open(Activity activity, boolean newTask) {
        Intent intent = new Intent(activity, FileManagerActivity.class);
        if (newTask) {
            // setFlags replaces all flags, so the intent carries only NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        JListView list = new JListView(this);
        setContentView(list);
        for (DocumentFile file : LocationStore.getDefault(this).listFiles()) {
            JSONObject row = new JSONObject();
            row.put("title", file.getName());
            row.put("size", StringUtils.formatSize(file.length()));
            row.put("uri", file.getUri().toString());
            list.addItem(row, R.layout.item_task_file, false);
        }
        // Rows are added without redraws, then shown with one notify.
        list.getAdapter().notifyDataSetChanged();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                // The uri stored as a string in the row is parsed back into a Uri.
                NetUtils.openFile(FileManagerActivity.this, android.net.Uri.parse(item.getString("uri")),
                        new File(item.getString("title")));
            }
        });
    }
}
