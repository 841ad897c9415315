/*
 * Converts between dp and pixels with the display density, rounding to the nearest pixel; at
 * density 2, 10dp gives 20px.
 */
package app.util;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
