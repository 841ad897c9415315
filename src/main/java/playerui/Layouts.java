/*
 * Layout ids for the player view, its speed and playlist dialogs, and a playlist row.
 */
package playerui;

import com.velvino.R;

public final class Layouts {
    public static final int view_video_player = R.layout.view_video_player;
    public static final int dialog_speed = R.layout.dialog_speed;
    public static final int dialog_playlist = R.layout.dialog_playlist;
    public static final int item_playlist = R.layout.item_playlist;

    private Layouts() {
    }
}
