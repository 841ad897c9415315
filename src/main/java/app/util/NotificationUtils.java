/*
 * Deletes every notification channel whose id is not in the given array; an empty array deletes
 * all of them.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * 通知渠道工具类
 */
public class NotificationUtils {
    /**
     * 删除全部渠道除了传入的渠道
     *
     * @param context  上下文
     * @param channels 渠道
     */
    public static void deleteChannelsExcept(Context context, String[] channels) {
        // Notification channels exist only on Android 8.0 (API 26) and later.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
            String id = notificationChannel.getId();  // 所有的渠道id
            boolean exist = false;
            for (String channel : channels) {  // 指定的渠道
                // Matching is exact and case-sensitive; duplicate ids in the array are harmless.
                if (id.equals(channel)) {
                    exist = true;
                }
            }
            if (!exist) {
                notificationManager.deleteNotificationChannel(id);
            }
        }

    }
}
