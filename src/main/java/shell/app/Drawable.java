/*
 * Exposes the actionbar_no_bottomline drawable id under its resource name.
 */
package shell.app;

import com.velvino.R;

public final class Drawable {
    public static final int actionbar_no_bottomline = R.drawable.actionbar_no_bottomline;
}
