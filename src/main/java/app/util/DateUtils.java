/*
 * Parses and formats dates with SimpleDateFormat in the US locale, so month and day names don't
 * follow the device language.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 格式不符时返回 null
     */
    public static Date parseDate(String text, String pattern) {
        try {
            // A new formatter on each call, because SimpleDateFormat keeps state while it works
            // and can't be shared across threads.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static String format(long millis, String pattern) {
        return formatDate(millis, pattern);
    }
}
