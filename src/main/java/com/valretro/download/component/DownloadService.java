/*
 * Keeps one running download job per task id, built from a stored Plan, and shows their progress
 * in one ongoing foreground notification. Commands arrive as intents whose "action" and "taskId"
 * extras drive onStartCommand: Start builds the job class that matches plan.type, Stop halts and
 * drops it, and Finish ends a live recording and merges it. The tasks map is the shared state, and
 * the methods that touch it are synchronized on the service. removeTask stops the service once the
 * map is empty, and onDestroy stops every remaining job and then ends the process.
 */
package com.valretro.download.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.util.DownloadSettings;
import app.util.StringUtils;

import com.valretro.download.core.FileTask;
import com.valretro.download.core.FlvLiveTask;
import com.valretro.download.core.M3U8LiveTask;
import com.valretro.download.core.M3U8Task;
import com.valretro.download.core.MpdTask;
import com.valretro.download.core.ParallelTask;
import com.valretro.download.core.Plan;
import com.valretro.download.core.ProgressInfo;
import com.valretro.download.core.DownloadTask;
import com.valretro.download.core.TsLiveTask;
import com.valretro.download.core.LiveStreamDownloader;

import res.ResourceIds;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载任务管理服务, 每个下载任务对应一个DownloadTask
 */
public final class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Task id (the Plan id) to its running job; startTask returns early for an id already present,
     * so each id has at most one job. Its weakly consistent key iterator lets onDestroy loop over
     * the keys while stopTask removes them.
     */
    private final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "下载服务创建");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "下载服务被杀死");

        // Passing true also removes the progress notification shown by startForeground.
        stopForeground(true);
        for (long taskId : tasks.keySet()) stopTask(taskId);
        tasks.clear();

        // Ends the whole app process, not just this service, once every job has been stopped.
        System.exit(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getStringExtra("action");
        // An intent without a taskId extra gives id 0.
        final long taskId = intent.getLongExtra("taskId", 0);

        // An empty or unknown action starts nothing and asks the service to stop.
        if (StringUtils.isEmpty(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        switch (action) {
            case "Start": {
                startTask(taskId);
                break;
            }
            case "Stop": {
                stopTask(taskId);
                break;
            }
            case "Finish": {
                finishTask(taskId);
                break;
            }
            default: {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    // 结束直播
    private synchronized void finishTask(long taskId) {
        // The job leaves the map first. Only the four live types are asked to end and merge; an
        // unknown id returns with nothing done.
        DownloadTask task = tasks.remove(taskId);
        if(task == null) return;

        if(task instanceof M3U8LiveTask) {
            ((M3U8LiveTask) task).endLiveAndMerge();
        } else if(task instanceof LiveStreamDownloader) {
            ((LiveStreamDownloader) task).endLiveAndMerge();
        } else if(task instanceof FlvLiveTask) {
            ((FlvLiveTask) task).endLiveAndMerge();
        } else if(task instanceof TsLiveTask) {
            ((TsLiveTask) task).endLiveAndMerge();
        }
    }

    private int toNotificationId(long taskId) {
        // Goes through the decimal text, so 42 becomes "42" and then 42; an id above
        // Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        return Integer.parseInt("" + taskId);
    }

    /**
     * Asks the user to pick a resolution; tapping it broadcasts a "DownloadContent" intent to the
     * class named in settings.
     */
    public synchronized void showResolutionNotification(Plan plan) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int iconID = ResourceIds.completeIcon;
        String url = plan.url;
        Intent intent = createActionIntent("DownloadContent");

        String id = "DownloadComplete";
        // The channel is created only once; later calls reuse it with its first settings, and the
        // completion notice shares it.
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, id);
        builder.setSmallIcon(iconID);
        builder.setContentTitle("Select Resolution");
        builder.setContentText(url);
        // The request code is the plan's, so notices of other plans keep their PendingIntents.
        builder.setContentIntent(PendingIntent.getBroadcast(this, toNotificationId(plan.getId()), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        // Counts down from Integer.MAX_VALUE, so plan id 5 gives 2147483642, away from the
        // progress id 12580. The completion notice uses the same number, so it replaces this one
        // for the same plan.
        int notificationId = Integer.MAX_VALUE - toNotificationId(plan.getId());
        manager.notify(notificationId, notification);
    }

    public synchronized void showCompleteNotification(Plan plan) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int iconID = ResourceIds.completeIcon;
        String fileName = plan.fileName;
        Intent intent = createActionIntent("DownloadComplete");
        // The receiver gets the saved file's target uri and name from these extras.
        intent.putExtra("uri", plan.targetUri);
        intent.putExtra("fileName", plan.fileName);

        String id = "DownloadComplete";
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, id);
        builder.setSmallIcon(iconID);
        builder.setContentTitle("Download Complete");
        builder.setContentText(fileName);
        // FLAG_CANCEL_CURRENT replaces an older PendingIntent with the same request code, so the
        // extras are current; FLAG_IMMUTABLE stops the receiver from altering it.
        builder.setContentIntent(PendingIntent.getBroadcast(this, toNotificationId(plan.getId()), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        int notificationId = Integer.MAX_VALUE - toNotificationId(plan.getId());
        manager.notify(notificationId, notification);
    }

    public synchronized void updateNotification() {
        // A snapshot of the map sorted by task id, so rows keep a stable order between refreshes
        // while jobs change.
        LinkedList<DownloadTask> list = new LinkedList<>();
        list.addAll(tasks.values());
        list.sort(DownloadService::compareTasks);

        StringBuilder infoBuilder = new StringBuilder();
        for (int i = 0, size = list.size(); i < size; i++) {
            DownloadTask task = list.get(i);
            ProgressInfo progressInfo = task.getProgressInfo();

            String taskTypeText = null;
            // The numbers match those in startTask; an unknown type leaves the text null and the
            // row reads "null".
            switch (task.plan.type) {
                case 1: {
                    taskTypeText = "file";
                    break;
                }
                case 2: {
                    taskTypeText = "m3u8";
                    break;
                }
                case 3: {
                    taskTypeText = "m3u8-live";
                    break;
                }
                case 4: {
                    taskTypeText = "parallel";
                    break;
                }
                case 5: {
                    taskTypeText = "mpd";
                    break;
                }
                case 6: {
                    taskTypeText = "mpd-live";
                    break;
                }
                case 7: {
                    taskTypeText = "flv-live";
                    break;
                }
                case 8: {
                    taskTypeText = "ts-live";
                    break;
                }
            }

            infoBuilder.append((i + 1)).append(". ").append(taskTypeText).append("   ");
            // Spaces are removed from the job's progress text; empty text shows "0%", giving rows
            // such as "1. m3u8   0%   …".
            String progressText = !StringUtils.isEmpty(progressInfo.getProgressText()) ?
                    progressInfo.getProgressText().replace(" ", "") : "0%";

            infoBuilder.append(progressText).append("   ");
            infoBuilder.append(StringUtils.formatSize(progressInfo.getSpeed())).append("/s   ");
            infoBuilder.append(task.plan.fileName).append("\n");
        }

        // Drops the last newline; with no jobs the text stays empty.
        if(infoBuilder.length() > 0) {
            infoBuilder.deleteCharAt(infoBuilder.length() - 1);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String contentText = infoBuilder.toString();
        int iconID = ResourceIds.contentIcon;
        Intent intent = createActionIntent("DownloadContent");

        // A low-importance channel with no sound, lights, vibration or badge, hidden on the lock
        // screen.
        String id = "DownloadContent";
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(this, id);
        builder.setSmallIcon(iconID);
        builder.setContentTitle("");
        builder.setSubText("Downloading Tasks");
        builder.setContentText(contentText);
        // Every refresh uses request code 9999, so each one replaces the previous PendingIntent.
        builder.setContentIntent(PendingIntent.getBroadcast(this, 9999, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setShowWhen(false);
        builder.setAutoCancel(true);

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle("");
        style.setSummaryText("Downloading Tasks");
        style.bigText(contentText);
        builder.setStyle(style);

        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the user from swiping the list away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // notify and startForeground use the same id 12580, so they update one notification;
        // startForeground gets a fresh build without the added flag.
        manager.notify(12580, notification);

        // 以前台服务方式显示通知
        startForeground(12580, builder.build());
    }

    private Intent createActionIntent(String action) {
        // The receiver class is read from settings; when it cannot be loaded the stack trace is
        // printed and null is returned.
        String classPath = DownloadSettings.getString(this, "download_notification_class", null);
        Intent intent = null;
        try {
            intent = new Intent(this, Class.forName(classPath));
            // The action string is the class path, and the requested action travels as the
            // "action" extra.
            intent.setAction(classPath);
            intent.putExtra("action", action);
        } catch (ClassNotFoundException exception) {
            exception.printStackTrace();
        }
        return intent;
    }

    /**
     * Orders by ascending task id; comparing instead of subtracting avoids long-to-int overflow.
     */
    private static int compareTasks(DownloadTask task, DownloadTask other) {
        if (task.getTaskId() > other.getTaskId()) return 1;
        if (task.getTaskId() < other.getTaskId()) return -1;
        return 0;
    }

    // 停止下载任务
    private synchronized void stopTask(long taskId) {
        // The job is stopped before removeTask, which may then stop the service or refresh the
        // list.
        DownloadTask task = tasks.get(taskId);
        if (task != null) task.stop();
        removeTask(taskId, false);

        // DownloadTask.cleanUp is called only when the plan for this id no longer exists.
        Plan plan = Plan.getPlan(taskId);
        if(plan == null) DownloadTask.cleanUp(this, taskId);
    }

    // 移除任务, restart为true时重新开始该任务
    public synchronized void removeTask(long taskId, boolean restart) {
        // On restart the entry is gone, so startTask builds a new job from the current plan
        // instead of returning early; startTask does its own refresh and stop check.
        tasks.remove(taskId);

        if(restart) {
            startTask(taskId);
            return;
        }

        // When the last job leaves, the service stops; otherwise the list is refreshed to drop
        // this row.
        if (tasks.isEmpty()) {
            Log.d(TAG, "停止下载服务");
            stopSelf();
        } else {
            updateNotification();
            Log.d(TAG, "删除正在下载任务:" + taskId + ", 当前下载任务池:" + tasks.size());
        }
    }

    // 根据计划类型创建下载任务并开始
    private synchronized void startTask(long taskId) {
        // A Start for a task that is already running is ignored.
        if (tasks.get(taskId) != null) {
            return;
        }

        // A deleted plan starts nothing; the service stops only when no other task runs.
        Plan plan = Plan.getPlan(taskId);
        if(plan == null) {
            if (tasks.isEmpty()) stopSelf();
            return;
        }

        DownloadTask task;
        // Types 2 to 8 each pick their job class; 1 and any other value fall to FileTask.
        switch (plan.type) {
            case 2: {
                task = new M3U8Task(this, plan.getId());
                break;
            }
            case 3: {
                task = new M3U8LiveTask(this, plan.getId());
                break;
            }
            case 4: {
                task = new ParallelTask(this, plan.getId());
                break;
            }
            case 5: {
                task = new MpdTask(this, plan.getId());
                break;
            }
            case 6: {
                task = new LiveStreamDownloader(this, plan.getId());
                break;
            }
            case 7: {
                task = new FlvLiveTask(this, plan.getId());
                break;
            }
            case 8: {
                task = new TsLiveTask(this, plan.getId());
                break;
            }
            default: {
                task = new FileTask(this, plan.getId());
                break;
            }
        }

        // The plan is set and the job stored before start(), so the map holds it and
        // updateNotification can read its type and file name.
        task.plan = plan;
        tasks.put(taskId, task);

        Log.d(TAG, "创建任务" + task + ", taskId=" + task.getTaskId());
        task.start();
        // Refreshing adds the new row and puts or keeps the service in the foreground.
        updateNotification();
    }
}
