// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.ui.SubtitleView (not served at that
// version): keeps the text size and style; it draws no cues.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.FrameLayout;

public final class SubtitleView extends FrameLayout {

    private float textSizePx;
    private CaptionStyleCompat style;

    public SubtitleView(Context context) {
        super(context);
    }

    public void setFixedTextSize(int unit, float size) {
        textSizePx = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
    }
}
