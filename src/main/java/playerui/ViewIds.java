/*
 * Re-exports R ids under their own names for the playerui package. Several of them are the ids
 * player.ViewIds exposes under other names, such as back_button, which is close there, and
 * seek_range_button, which is abRepeat. Both classes therefore point at the same views.
 */
package playerui;

import com.velvino.R;

public final class ViewIds {
    public static final int root_layout = R.id.root_layout;
    public static final int player_view = R.id.player_view;
    public static final int controls_layout = R.id.controls_layout;
    public static final int locked_layout = R.id.locked_layout;
    public static final int back_button = R.id.back_button;
    public static final int fullscreen_button = R.id.fullscreen_button;
    public static final int pip_button = R.id.pip_button;
    public static final int volume_button = R.id.volume_button;
    public static final int scale_button = R.id.scale_button;
    public static final int speed_button = R.id.speed_button;
    public static final int time_bar = R.id.time_bar;
    public static final int subtitle_button = R.id.subtitle_button;
    public static final int audio_button = R.id.audio_button;
    public static final int cast_button = R.id.cast_button;
    public static final int playlist_button = R.id.playlist_button;
    public static final int previous_button = R.id.previous_button;
    public static final int next_button = R.id.next_button;
    public static final int cycle_mode_button = R.id.cycle_mode_button;
    public static final int seek_range_button = R.id.seek_range_button;
    /**
     * lock_button and unlock_button are separate ids, so locking and unlocking go through two
     * distinct views.
     */
    public static final int lock_button = R.id.lock_button;
    public static final int unlock_button = R.id.unlock_button;
    public static final int speed_value = R.id.speed_value;
    public static final int speed_seek_bar = R.id.speed_seek_bar;
    public static final int speed_reset = R.id.speed_reset;
    public static final int playlist_view = R.id.playlist_view;

    private ViewIds() {
    }
}
