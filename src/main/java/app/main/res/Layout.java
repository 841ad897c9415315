/*
 * Re-exports the main layout, the three home section layouts and the exit dialog layout from R
 * under short names.
 */
package app.main.res;

import com.velvino.R;

public final class Layout {
    public static final int main = R.layout.main;
    public static final int home_search = R.layout.home_search;
    public static final int home_shortcut = R.layout.home_shortcut;
    public static final int home_bookmark = R.layout.home_bookmark;
    public static final int exit_dialog = R.layout.exit_dialog;
}
