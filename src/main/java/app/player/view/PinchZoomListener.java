/*
 * Zooms the controls view with a two-finger pinch and pans it with one finger while zoomed.
 * ACTION_POINTER_DOWN records the starting span between the first pointer's down point and the
 * second pointer. Each two-finger move scales by the ratio of the new span to the last one, never
 * below 1, and stores the scaled size. Single-finger moves then shift the translation, but only
 * within half of the overflow on each axis. The base VideoTouchListener decides single and double
 * touch and whether the view is zoomed.
 */
package app.player.view;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.valretro.player.VideoTouchListener;

public class PinchZoomListener extends VideoTouchListener {
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Span from the previous pinch step; each move scales by span divided by this value, then
     * replaces it.
     */
    private float lastSpan;
    /**
     * Scaled size from the last pinch step, used to bound panning. It stays 0 until a first pinch,
     * so panning is never allowed before one.
     */
    private float scaledWidth;
    private float scaledHeight;

    public PinchZoomListener(View controlsView, StyledPlayerView playerView, ExoPlayer player) {
        super(controlsView, playerView, player);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        super.onTouch(view, motionEvent);
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = motionEvent.getX();
                lastTouchY = motionEvent.getY();

                break;
            case MotionEvent.ACTION_MOVE:
                if (isSingleTouch(motionEvent) && isZoomed()) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    if (scaledWidth > playerView.getWidth()) {
                        // The new offset is the current translation plus the movement since the
                        // last event, so panning follows the finger.
                        float translateX = controlsView.getTranslationX() + x - lastTouchX;
                        // The view may shift only by half its overflow on each side. Example: with
                        // scaledWidth 2000 and a 1000-wide player, |translateX| must stay under
                        // 500. A move past the bound is ignored, but the last touch point is still
                        // updated.
                        if (Math.abs(translateX) < (scaledWidth - playerView.getWidth()) / 2f) {
                            controlsView.setTranslationX(translateX);
                        }
                    }
                    if (scaledHeight > playerView.getHeight()) {
                        float translateY = controlsView.getTranslationY() + y - lastTouchY;
                        if (Math.abs(translateY) < (scaledHeight - playerView.getHeight()) / 2f) {
                            controlsView.setTranslationY(translateY);
                        }
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                    gestureConsumed = true;
                }
                if (isDoubleTouch(motionEvent)) {
                    float span = GeometryUtils.distance(motionEvent.getX(0), motionEvent.getY(0), motionEvent.getX(1), motionEvent.getY(1));
                    // Scales relative to the current scale. Example: scale 1.5, span 300, lastSpan
                    // 200 gives 2.25.
                    float newScaleX = controlsView.getScaleX() * span / lastSpan;
                    // Zooming out past the original size snaps the scale back to 1 and drops any
                    // pan offset.
                    if (newScaleX <= 1.0f) {
                        controlsView.setTranslationX(0);
                        controlsView.setTranslationY(0);
                        newScaleX = 1.0f;
                    }
                    controlsView.setScaleX(newScaleX);
                    controlsView.setScaleY(newScaleX);
                    scaledWidth = controlsView.getWidth() * controlsView.getScaleX();
                    scaledHeight = controlsView.getHeight() * controlsView.getScaleY();
                    // Each pinch step recentres the view, so a pan made earlier is lost once
                    // pinching resumes.
                    controlsView.setTranslationX(0);
                    controlsView.setTranslationY(0);
                    lastSpan = span;
                    gestureConsumed = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Uses the first pointer's down position, not its current one, as the other end of
                // the starting span.
                lastSpan = GeometryUtils.distance(lastTouchX, lastTouchY, motionEvent.getX(1), motionEvent.getY(1));
                break;

        }
        return false;
    }
}
