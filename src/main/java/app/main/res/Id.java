/*
 * Re-exports view ids from R under short names for code in app.main, so that code can refer to Id
 * instead of R.
 */
package app.main.res;

import com.velvino.R;

public final class Id {
    public static final int tab_count = R.id.tab_count;
    public static final int browser = R.id.browser;
    public static final int browser_container = R.id.browser_container;
    public static final int list = R.id.list;
    public static final int search = R.id.search;
    public static final int video = R.id.video;
    public static final int delete = R.id.delete;
    public static final int clear_data_check = R.id.clear_data_check;
    public static final int cancel = R.id.cancel;
    public static final int ok = R.id.ok;
}
