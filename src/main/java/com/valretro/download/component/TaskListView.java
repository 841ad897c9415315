/*
 * Shows every download task in a list and keeps it current. reload rebuilds each row from
 * Plan.getPlanList, turning each plan's status and type into display flags and labels for the item
 * layout. startMonitor runs a low-priority thread that posts reload to the UI thread every 1500 ms
 * until stopMonitor clears the shared volatile flag. Row taps go to ListClickHandler, which calls
 * back through isCastEnabled, getListener and reload.
 */
package com.valretro.download.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.download.core.Plan;
import com.valretro.juicer.view.JListView;

import app.util.ActivityUtils;
import app.util.StringUtils;

import res.Layouts;

/**
 * 下载组件
 */
public final class TaskListView extends FrameLayout
{
    /**
     * Both callbacks get the plan's url; ListClickHandler skips them when no listener is set.
     */
    public interface TaskListener
    {
        void onReportError(String url);

        void onCast(String url);
    }

    private JListView listView;
    // 是否启用投屏
    private boolean castEnabled = false;
    private TaskListView.TaskListener listener;

    /**
     * Volatile so the monitor thread sees the write made by stopMonitor.
     */
    private volatile boolean monitoring;

    public TaskListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // In the layout editor nothing is inflated and listView stays null.
        if (!isInEditMode()) {
            listView = (JListView) LayoutInflater.from(context).inflate(Layouts.taskList, null);
            addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            listView.setOnListClickListener(new ListClickHandler(this, context));
        }
    }


    /**
     * Each call starts a new loop thread, so calling it twice before stopMonitor gives two loops
     * sharing one flag.
     */
    public void startMonitor(){
        monitoring = true;
        Thread downloadMonitorThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TaskListView.class.getSimpleName(), "下载监控开始");
                while (monitoring){
                    // The context must be an Activity, since reload touches views and must run on
                    // the UI thread.
                    ActivityUtils.runOnUiThread((Activity) getContext(), ()->{
                        refresh();
                    });
                    try {
                        // The flag is checked only once per cycle, so one more refresh may be
                        // posted after stopMonitor; an interrupt is printed and does not end the
                        // loop.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TaskListView.class.getSimpleName(), "下载监控结束");
            }

            private void refresh() {
                reload();
            }
        });
        downloadMonitorThread.setPriority(Thread.MIN_PRIORITY);
        downloadMonitorThread.start();
    }

    public void stopMonitor(){
        monitoring = false;
    }


    /**
     * 更新显示数据
     */
    public void reload()
    {
        // 清空数据，重新加载
        listView.getAdapter().clearData(false);
        // 得到下载任务
        for (Plan plan : Plan.getPlanList()) {
            JSONObject data = new JSONObject();
            // Read back by ListClickHandler.onChildClick to find the plan.
            data.put("id", plan.getId());
            data.put("type", plan.type);
            data.put("url", plan.url);
            data.put("targetUri", plan.targetUri);
            data.put("fileName", plan.fileName);
            data.put("size", StringUtils.formatSize(plan.fileSize));
            data.put("status", plan.status);
            data.put("speed", StringUtils.formatSize(plan.speed) + " / s");
            data.put("progress", plan.progressText);
            data.put("liveAutoEnd", plan.liveAutoEnd == 1);
            // 操作按钮可用
            data.put("canOperate", true);
            // Any non-empty encryption method marks the row encrypted and adds its label.
            data.put("isM3U8Encrypted", !StringUtils.isEmpty(plan.m3u8EncryptMethod));
            if (!StringUtils.isEmpty(plan.m3u8EncryptMethod)) {
                data.put("m3u8EncryptInfo", "Encrypted By " + plan.m3u8EncryptMethod);
            }
            // 各种计算字段
            String status = plan.status;
            // E.g. "Downloading" gives canPause and canShowSpeed true and canStart false; "Failed"
            // gives canStart true.
            data.put("isFinish", "Finish".equals(status));
            data.put("canPause", "Downloading".equals(status));
            data.put("canStart", "Failed".equals(status));
            // 直播任务不显示速度
            data.put("canShowSpeed", data.getBooleanValue("canPause"));
            // Live types (3, 6, 7, 8) show finish only while downloading, never show speed, and
            // show the auto-end switch unless finished; other types get no canFinish or
            // showLiveAutoEnd key.
            if (plan.type == 3 || plan.type == 6
                    || plan.type == 7 || plan.type == 8) {
                data.put("canFinish", data.getBooleanValue("canPause"));
                data.put("canShowSpeed", false);
                // 对于完成任务，是否显示自动停止
                data.put("showLiveAutoEnd", !data.getBooleanValue("isFinish"));
            }
            // A task waiting for a resolution choice enables that button and shows 100% in place
            // of its progress text.
            if ("Resolution".equals(status)) {
                data.put("canResolution", true);
                data.put("progress", "100%");
            }

            // Only put when non-empty; otherwise the key is absent.
            if(!StringUtils.isEmpty(plan.targetUri)) {
                data.put("hasTargetUri", true);
            }

            data.put("remark", plan.remark);
            // The remark is shown only for failed tasks that have one.
            data.put("showRemark", "Failed".equals(status) && !StringUtils.isEmpty(plan.remark));

            // Types outside 1 to 8 get no taskType key.
            switch (plan.type) {
                case 1:
                    data.put("taskType", "File");
                    break;
                case 2:
                    data.put("taskType", "M3U8");
                    break;
                case 3:
                    data.put("taskType", "M3U8 Live");
                    break;
                case 4:
                    data.put("taskType", "Parallel");
                    break;
                case 5:
                    data.put("taskType", "MPD");
                    break;
                case 6:
                    data.put("taskType", "MPD Live");
                    break;
                case 7:
                    data.put("taskType", "FLV Live");
                    break;
                case 8:
                    data.put("taskType", "TS Live");
                    break;
            }

            // Rows are added one by one, and the single notifyDataSetChanged below publishes the
            // rebuilt list.
            listView.addData(data, Layouts.taskItem, false);
        }
        // 添加数据后，要通知更新。
        listView.getAdapter().notifyDataSetChanged();
    }


    public JListView getListView()
    {
        return listView;
    }


    public void setCastEnable(boolean value)
    {
        castEnabled = value;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    boolean isCastEnabled() {
        return castEnabled;
    }

    TaskListener getListener() {
        return listener;
    }
}
