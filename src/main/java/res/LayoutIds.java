/*
 * Layout ids of the cast dialog and of its device row.
 */
package res;

import com.velvino.R;

public final class LayoutIds {
    public static final int castDialog = R.layout.cast_dialog;
    public static final int deviceItem = R.layout.device_item;
}
