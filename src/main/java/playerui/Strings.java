/*
 * String resource ids for the player's subtitle and audio track menus, exposed under their R
 * names.
 */
package playerui;

import com.velvino.R;

public final class Strings {
    public static final int subtitle_title = R.string.subtitle_title;
    public static final int subtitle_off = R.string.subtitle_off;
    public static final int subtitle_search = R.string.subtitle_search;
    public static final int subtitle_local = R.string.subtitle_local;
    public static final int subtitle_delay = R.string.subtitle_delay;
    public static final int audio_title = R.string.audio_title;

    private Strings() {
    }
}
