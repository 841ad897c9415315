/*
 * Maps short names to R view ids that the app.album screens use, among them the settings switches,
 * the thread count, the download path row and the empty view.
 */
package app.resource;

import com.velvino.R;

/**
 * View ids of the app.album screens.
 */
public final class ResViewId {
    public static final int feedback = R.id.feedback;
    public static final int searchInput = R.id.search_input;
    public static final int language = R.id.language;
    public static final int list = R.id.list;
    public static final int sniffSwitch = R.id.sniff_switch;
    public static final int threadCount = R.id.thread_count;
    public static final int more = R.id.more;
    public static final int siteName = R.id.site_name;
    public static final int adBlockSwitch = R.id.ad_block_switch;
    public static final int blockOpenTabSwitch = R.id.block_open_tab_switch;
    public static final int download = R.id.download;
    public static final int downloadPath = R.id.download_path;
    public static final int emptyView = R.id.empty_view;
}
