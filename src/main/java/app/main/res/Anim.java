/*
 * Exposes the slide-in-from-right animation under the name enter.
 */
package app.main.res;

import com.velvino.R;

public final class Anim {
    public static final int enter = R.anim.slide_in_right;
}
