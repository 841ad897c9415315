package app.resource;

import com.velvino.R;

/**
 * Colours of the app.album screens.
 */
public final class ResId {
    public static final int albumStatusBar = R.color.album_status_bar;
}
