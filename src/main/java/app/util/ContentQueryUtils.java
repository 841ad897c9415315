package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ContentQueryUtils {
    /**
     * 查询指定uri的列数据
     *
     * @param context context
     * @param uri     uri
     * @param columns   要查询的列名
     * @return 第一行中各列的值，没有结果时返回null
     */
    public static String[] queryColumns(Context context, Uri uri, String[] columns) {
        if (uri == null) {
            return null;
        }
        ContentResolver contentResolver = context.getContentResolver();
        // Only the first row is read; the projection is the requested columns, so each value lines
        // up with columns[i].
        try (Cursor cursor = contentResolver.query(uri, columns, null, null, null)) {
            if (cursor == null || cursor.getCount() <= 0)
                return null;
            cursor.moveToFirst();
            String[] result = new String[columns.length];
            for (int i = 0; i < columns.length; i++)
                result[i] = cursor.getString(cursor.getColumnIndexOrThrow(columns[i]));
            return result;
        }
    }

    public static Uri parseUri(String url) {
        if (url.startsWith("/")) {
            return Uri.parse("file://" + url);
        }
        return Uri.parse(url);
    }

}
