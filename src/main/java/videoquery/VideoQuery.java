/*
 * Queries the device's external video media store in a background task and hands the results to a
 * callback. loadVideos builds the column list, a selection narrowed by QueryOptions.bucketId, and
 * a sort clause from the options. It then reads each cursor row into a VideoDTO with formatted
 * duration, size and date. onPostExecute passes the collected list to the caller's Consumer. A
 * bucketId of "0" stands for videos with no bucket name, and rows without one get album "0", so
 * that value can be fed back as a filter.
 */
package videoquery;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velvino.video.VideoDTO;

import app.util.BackgroundTaskDialog;
import app.util.StringUtils;
import app.util.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 视频加载任务
 *
 */
public class VideoQuery {
    /**
     * Returns at once, and the list arrives later through callback. options must not be null,
     * because the background task reads its fields.
     */
    public static void loadVideos(Activity activity, QueryOptions options, Consumer<List<VideoDTO>> callback) {
        BackgroundTaskDialog.DialogConfig config = new BackgroundTaskDialog.DialogConfig();
        // The task runs with showDialog turned off in its config.
        config.showDialog = false;
        BackgroundTaskDialog.runInBackground(activity, config, new BackgroundTaskDialog.TaskCallback() {
            @Override
            public Object doInBackground(BackgroundTaskDialog.TaskRunner runner) {
                List<VideoDTO> videos = new ArrayList<>();
                List<String> columnList = new LinkedList<>();
                columnList.add(MediaStore.Video.Media._ID);
                columnList.add(MediaStore.Video.Media.DISPLAY_NAME);
                columnList.add(MediaStore.Video.Media.DURATION);
                columnList.add(MediaStore.Video.Media.SIZE);
                columnList.add(MediaStore.Video.Media.DATE_MODIFIED);
                columnList.add(MediaStore.Video.Media.WIDTH);
                columnList.add(MediaStore.Video.Media.HEIGHT);
                columnList.add(MediaStore.Video.Media.MIME_TYPE);
                columnList.add(MediaStore.Video.Media.RESOLUTION);
                columnList.add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                // Starts with a condition every row meets, so later filters can always be appended
                // with " and ". For example, bucketId "Camera" gives "_size>=0 and
                // bucket_display_name=?" with args ["Camera"].
                StringBuilder selections = new StringBuilder(MediaStore.Video.Media.SIZE + ">=0");
                List<String> selectionArgs = new LinkedList<>();
                if (!StringUtils.isEmpty(options.bucketId)) {
                    // The sentinel "0" selects videos whose bucket name is null, rather than a
                    // bucket literally named "0". It adds no selection argument.
                    if ("0".equals(options.bucketId)) {
                        selections.append(" and " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " is null");
                    } else {
                        selections.append(" and " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "=?");
                        selectionArgs.add(options.bucketId);
                    }
                }
                String selection = selections.toString();
                String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
                // Column and direction are joined as given. With the defaults this gives
                // "date_modified desc".
                String sortOrder = options.sortColumn + " " + options.sortOrder;
    
                // try-with-resources closes the cursor even if a column lookup throws partway
                // through the rows.
                try (Cursor cursor = activity.getApplicationContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnList.toArray(new String[columnList.size()]),
                        selection, selectionArgsArray, sortOrder)) {
                    while (cursor.moveToNext()) {
                        VideoDTO video = new VideoDTO();
                        video.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        video.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        video.duration = StringUtils.formatTime(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                        video.size = StringUtils.formatSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                        // 修改时间以秒为单位，转为毫秒后按年月日格式化
                        video.addDate = TimeUtils.formatDate(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000, "yyyy-MM-dd");
                        video.width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH));
                        video.height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT));
                        video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        video.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                        // albumValue keeps the raw bucket name, which may be null, while album may
                        // be replaced below.
                        video.albumValue = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                        video.resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
                        video.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id).toString();
                        // Rows without a bucket name get album "0", which matches the filter
                        // sentinel used in the selection.
                        if (StringUtils.isEmpty(video.albumValue)) {
                            video.album = "0";
                        }
                        videos.add(video);
                    }
                }
                return videos;
            }

            @Override
            public void onPostExecute(Object result) {
                // The result is always the list built in doInBackground, so this unchecked cast
                // holds.
                callback.accept((List<VideoDTO>) result);
            }
        });
    }

    public static class QueryOptions {

        /**
         * A null or empty value means no bucket filter, and "0" means videos with no bucket name.
         * Any other value must match a bucket display name exactly.
         */
        public String bucketId;

        /**
         * This is put into the ORDER BY clause as is, so it must be a valid column name.
         */
        public String sortColumn = MediaStore.Video.Media.DATE_MODIFIED;

        public String sortOrder = "desc";
    }
}
