/*
 * Logs long messages in 2048-character chunks so Logcat does not truncate them; a 5000-character
 * message becomes entries of 2048, 2048 and 904.
 */
package app.util;

import android.util.Log;

public class LogUtils {
    public LogUtils() {
    }

    public static void logError(String tag, String msg) {
        for(; msg.length() > 2048; msg = msg.substring(2048)) {
            Log.e(tag, msg.substring(0, 2048));
        }

        Log.e(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        for(; msg.length() > 2048; msg = msg.substring(2048)) {
            Log.d(tag, msg.substring(0, 2048));
        }

        Log.d(tag, msg);
    }
}
