/*
 * Drawable ids for the player's controls, grouped by the state each icon shows: full screen and
 * exit, volume on and off, three scale modes and four repeat modes.
 */
package playerui;

import com.velvino.R;

public final class Icons {
    public static final int fullscreen = R.drawable.player_fullscreen;
    public static final int fullscreen_exit = R.drawable.player_fullscreen_exit;
    public static final int volume_on = R.drawable.player_volume_on;
    public static final int volume_off = R.drawable.player_volume_off;
    public static final int scale_fit = R.drawable.player_scale_fit;
    public static final int scale_fill = R.drawable.player_scale_fill;
    public static final int scale_crop = R.drawable.player_scale_crop;
    public static final int cycle_none = R.drawable.player_cycle_none;
    public static final int cycle_all = R.drawable.player_cycle_all;
    public static final int cycle_single = R.drawable.player_cycle_single;
    public static final int cycle_random = R.drawable.player_cycle_random;

    private Icons() {
    }
}
