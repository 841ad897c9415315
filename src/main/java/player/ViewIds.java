/*
 * Maps the names the player code uses to generated R ids. Many names differ from the resource
 * names: close is back_button, abRepeat is seek_range_button and repeatType is cycle_mode_button.
 * Read the constant name and the layout id together when changing either.
 */
package player;

import com.velvino.R;

/**
 * View ids of the player screens. The control ids are the player view's buttons.
 */
public final class ViewIds {
    public static final int close = R.id.back_button;
    public static final int abRepeat = R.id.seek_range_button;
    public static final int cast = R.id.cast_button;
    public static final int audioTrack = R.id.audio_button;
    public static final int subtitle = R.id.subtitle_button;
    public static final int playList = R.id.playlist_button;
    public static final int pictureInPicture = R.id.pip_button;
    public static final int repeatType = R.id.cycle_mode_button;
    public static final int speed = R.id.speed_button;
    public static final int scaleType = R.id.scale_button;
    public static final int mute = R.id.volume_button;
    public static final int lock = R.id.lock_button;
    public static final int previous = R.id.previous_button;
    public static final int next = R.id.next_button;
    public static final int fullScreen = R.id.fullscreen_button;
    public static final int videoPlayerView = R.id.video_player_view;
    /**
     * controlsView refers to the video_frame id, not to an id named after the controls.
     */
    public static final int controlsView = R.id.video_frame;
    public static final int delayText = R.id.delay_text;
    public static final int decreaseDelay = R.id.decrease_delay;
    public static final int increaseDelay = R.id.increase_delay;
    public static final int cancel = R.id.cancel;
    public static final int confirm = R.id.confirm;
    public static final int keywordInput = R.id.keywordInput;
    public static final int listView = R.id.listView;

    private ViewIds() {
    }
}
