package app.resource;

import com.velvino.R;

/**
 * Layouts of the app.album screens.
 */
public final class ResLayout {
    public static final int A = R.layout.album_settings;
    public static final int B = R.layout.album_site_list;
    public static final int C = R.layout.album_site_item;
    public static final int D = R.layout.album_site;
    public static final int l = R.layout.album_history;
    public static final int m = R.layout.album_history_item;
    public static final int n = R.layout.album_history_date;
    public static final int o = R.layout.album_language;
    public static final int p = R.layout.album_language_item;
    public static final int w = R.layout.album_pro_version;
    public static final int x = R.layout.album_media_list;
    public static final int y = R.layout.album_media_item;
    public static final int z = R.layout.album_media_label;
}
