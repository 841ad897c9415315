/*
 * Exposes the fade-out animation under the name exit.
 */
package app.base.res;

import com.velvino.R;

public final class CommonAnim {
    public static final int exit = R.anim.fade_out;
}
