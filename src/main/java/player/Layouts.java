/*
 * Constants naming the layout resource ids of the video player and subtitle screens, taken from
 * the generated R class.
 */
package player;

import com.velvino.R;

public final class Layouts {
    public static final int activityVideoPlayer = R.layout.activity_video_player;
    public static final int dialogSubtitleDelay = R.layout.dialog_subtitle_delay;
    public static final int activitySubtitleSearch = R.layout.activity_subtitle_search;
    public static final int itemSubtitleLanguage = R.layout.item_subtitle_language;
    public static final int activitySubtitleDownload = R.layout.activity_subtitle_download;
    public static final int itemSubtitle = R.layout.item_subtitle;

    private Layouts() {
    }
}
