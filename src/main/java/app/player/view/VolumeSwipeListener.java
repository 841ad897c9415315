/*
 * Turns a vertical one-finger drag on the right half of the player into a music-stream volume
 * change. The base VideoTouchListener's onTouch runs first and supplies downX, downY,
 * scrollDirection and isZoomed. ACTION_DOWN re-reads the system volume as the baseline, so changes
 * made elsewhere, for example with hardware keys, are respected. Each move applies the baseline
 * plus a twentieth of the converted drag distance, clamped to the stream's range. The indicator
 * stays visible until ACTION_UP.
 */
package app.player.view;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.valretro.player.VideoTouchListener;

import app.util.DensityUtils;

public class VolumeSwipeListener extends VideoTouchListener {
    private AudioManager audioManager;
    private View volumeIndicator;
    private ProgressBar volumeBar;
    private int originalVolume;
    private int currentVolume;

    public VolumeSwipeListener(View controlsView, StyledPlayerView playerView, ExoPlayer player) {
        super(controlsView, playerView, player);
        volumeIndicator = controlsView.findViewById(R.id.volume_indicator);
        volumeBar = controlsView.findViewById(R.id.volume_progress_bar);
        volumeIndicator.setVisibility(View.GONE);
        audioManager = (AudioManager) playerView.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The bar's maximum is the stream's own maximum, so bar progress and volume steps share
        // one scale, and the clamp below relies on it.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentVolume = originalVolume;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        super.onTouch(view, motionEvent);

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeBar.setProgress(originalVolume);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isSingleTouch(motionEvent)) {
                    if ("vertical".equals(scrollDirection)) {
                        if (!isZoomed()) {
                            int width = playerView.getWidth();
                            float y = motionEvent.getY();
                            // Strictly right of the midpoint; the brightness listener takes the
                            // left half.
                            if (downX > width / 2) {
                                // Up is positive after negation, and every 20 converted units is
                                // one volume step. Example: px2dp returning 100 raises a baseline
                                // of 3 to 8.
                                currentVolume = originalVolume + DensityUtils.px2dp(
                                        playerView.getContext(), (int) (y - downY) * -1) / 20;
                                if (currentVolume < 0) {
                                    currentVolume = 0;
                                }
                                if (currentVolume > volumeBar.getMax()) {
                                    currentVolume = volumeBar.getMax();
                                }
                                volumeBar.setProgress(currentVolume);
                                // A flags value of 0 changes the volume without showing the system
                                // volume panel; this listener's own indicator is shown instead.
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                                volumeIndicator.setVisibility(View.VISIBLE);
                                gestureConsumed = true;
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                volumeIndicator.setVisibility(View.GONE);
                break;
            }
        }
        // Returns false so the event is never marked consumed here; gestureConsumed reports that
        // the gesture was handled.
        return false;
    }

}
