package app.resource;

import com.velvino.R;

/**
 * Drawables, under the names the code uses.
 */
public final class DrawableIds {
    /** The icon of a tab whose page has no favicon. */
    public static final int defaultTabIcon = R.drawable.ic_tab_default;
    public static final int googleIcon = R.drawable.ic_engine_google;
    public static final int bingIcon = R.drawable.ic_engine_bing;
}
