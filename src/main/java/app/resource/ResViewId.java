package app.resource;

import com.velvino.R;

/**
 * View ids of the app.album screens.
 */
public final class ResViewId {
    public static final int B = R.id.feedback;
    public static final int H = R.id.search_input;
    public static final int I = R.id.language;
    public static final int J = R.id.list;
    public static final int K = R.id.sniff_switch;
    public static final int M = R.id.thread_count;
    public static final int O = R.id.more;
    public static final int Y = R.id.site_name;
    public static final int e = R.id.ad_block_switch;
    public static final int k = R.id.block_open_tab_switch;
    public static final int v = R.id.download;
    public static final int w = R.id.download_path;
    public static final int x = R.id.empty_view;
}
