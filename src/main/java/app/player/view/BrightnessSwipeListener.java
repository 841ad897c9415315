/*
 * Turns a vertical one-finger drag on the left half of the player into a screen brightness change.
 * The base VideoTouchListener's onTouch runs first and supplies downX, downY, scrollDirection and
 * isZoomed. ACTION_DOWN takes the last applied level as the new baseline, and each ACTION_MOVE
 * sets the baseline plus half the converted drag distance, clamped to 1..255. NetUtils applies the
 * level to the activity and the progress bar shows it. The indicator stays visible until
 * ACTION_UP.
 */
package app.player.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.valretro.player.VideoTouchListener;

import app.util.DensityUtils;
import app.util.NetUtils;

public class BrightnessSwipeListener extends VideoTouchListener {
    private ProgressBar brightnessBar;
    private View brightnessIndicator;
    /**
     * Baseline for the current drag. It is reset on each ACTION_DOWN from currentBrightness, so
     * consecutive swipes build on each other.
     */
    private int originalBrightness;
    private int currentBrightness;

    public BrightnessSwipeListener(View controlsView, StyledPlayerView playerView, ExoPlayer player) {
        super(controlsView, playerView, player);
        brightnessIndicator = controlsView.findViewById(R.id.brightness_indicator);
        brightnessBar = controlsView.findViewById(R.id.brightness_progress_bar);
        brightnessIndicator.setVisibility(View.GONE);
        // The initial level is read once through NetUtils; later levels come only from this
        // listener's own swipes.
        originalBrightness = NetUtils.getBrightness(playerView.getContext());
        currentBrightness = originalBrightness;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        super.onTouch(view, motionEvent);
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Takes the last level this listener set rather than re-reading the system value.
                originalBrightness = currentBrightness;
                brightnessBar.setProgress(originalBrightness);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isSingleTouch(motionEvent)) {
                    if ("vertical".equals(scrollDirection)) {
                        if (!isZoomed()) {
                            int width = playerView.getWidth();
                            float y = motionEvent.getY();
                            // Only touches that start left of the midpoint count; the volume
                            // listener tests the right half, and a touch exactly on the midpoint
                            // matches neither.
                            if (downX < width / 2) {
                                // Upward drags give a negative y minus downY, which is negated so
                                // that moving up brightens. Example: if px2dp returns 200 for the
                                // drag, a baseline of 100 becomes 200.
                                currentBrightness = originalBrightness + DensityUtils.px2dp(
                                        view.getContext(), (int) (y - downY) * -1) / 2;
                                // The lower bound is 1, not 0.
                                if (currentBrightness < 1){
                                    currentBrightness = 1;
                                }
                                if (currentBrightness > 255){
                                    currentBrightness = 255;
                                }
                                brightnessBar.setProgress(currentBrightness);
                                // Precondition: the player view's context must be an Activity, or
                                // this cast fails.
                                NetUtils.setBrightness((Activity) playerView.getContext(), currentBrightness);
                                brightnessIndicator.setVisibility(View.VISIBLE);
                                gestureConsumed = true;
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                brightnessIndicator.setVisibility(View.GONE);
                break;
            }
        }
        // Returns false so the event is never marked consumed here; gestureConsumed is how this
        // listener reports that it handled the gesture.
        return false;
    }

}
