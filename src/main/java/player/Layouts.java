package player;

import com.velvino.R;

public final class Layouts {
    public static final int activityVideoPlayer = R.layout.activity_video_player;
    public static final int dialogSubtitleDelay = R.layout.dialog_subtitle_delay;

    private Layouts() {
    }
}
