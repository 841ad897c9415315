// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.ui.DefaultTimeBar (not served at that
// version): a touch on the bar scrubs to the position under it (x over the width, times the
// duration) and tells the listeners; it draws nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultTimeBar extends View implements TimeBar {

    private final List<OnScrubListener> listeners = new CopyOnWriteArrayList<>();
    private long duration;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addListener(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(OnScrubListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || duration <= 0 || getWidth() == 0) {
            return false;
        }
        long position = (long) (duration * Math.max(0f, Math.min(1f, event.getX() / getWidth())));
        for (OnScrubListener listener : listeners) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: listener.onScrubStart(this, position); break;
                case MotionEvent.ACTION_MOVE: listener.onScrubMove(this, position); break;
                case MotionEvent.ACTION_UP: listener.onScrubStop(this, position, false); break;
                case MotionEvent.ACTION_CANCEL: listener.onScrubStop(this, position, true); break;
            }
        }
        return true;
    }
}
