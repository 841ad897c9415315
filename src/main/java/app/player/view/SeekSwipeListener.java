/*
 * Turns a horizontal one-finger drag over an unzoomed player into a seek measured in seconds.
 * ACTION_DOWN records the start position and clears the delta. Each move sets the delta from the
 * drag distance, points the arrow and updates the label. With pauseOnSwipe the player is paused
 * and seeks live during the drag, then resumes on ACTION_UP; without it a single seek happens on
 * ACTION_UP. Seeks are always relative to the position captured at ACTION_DOWN.
 */
package app.player.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.valretro.player.VideoTouchListener;

import app.util.DensityUtils;

public class SeekSwipeListener extends VideoTouchListener {
    private TextView seekText;
    private ImageView arrowView;
    private long seekStartPosition = 0;
    /**
     * Seek offset in whole seconds, relative to seekStartPosition; it is negative for a leftward
     * drag.
     */
    private long seekDelta;
    private View indicatorView;
    private boolean pauseOnSwipe;
    public SeekSwipeListener(View controlsView, StyledPlayerView playerView, ExoPlayer player, boolean pauseOnSwipe) {
        super(controlsView, playerView, player);
        indicatorView = controlsView.findViewById(R.id.seek_indicator);
        arrowView = controlsView.findViewById(R.id.seek_arrow);
        seekText = controlsView.findViewById(R.id.seek_text);
        indicatorView.setVisibility(View.GONE);
        this.pauseOnSwipe = pauseOnSwipe;
    }

    /**
     * Skips a zero delta and any state other than STATE_READY. Example: seekStartPosition 60,000
     * and a delta of 30 seek to 90,000 ms.
     */
    private void applySeek(){
        if(seekDelta != 0) {
            if (player.getPlaybackState() == Player.STATE_READY) {
                long seekPosition = seekStartPosition + seekDelta * 1000;
                player.seekTo(seekPosition);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        super.onTouch(view, motionEvent);
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                seekStartPosition = player.getCurrentPosition();
                seekDelta = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (isSingleTouch(motionEvent)) {
                    if ("horizontal".equals(scrollDirection)) {
                        if (!isZoomed()) {
                            if(pauseOnSwipe && player.isPlaying()){
                                player.pause();
                            }
                            float x = motionEvent.getX();
                            // The converted horizontal distance divided by 3 gives seconds.
                            // Example: px2dp returning 90 gives a 30-second offset, and integer
                            // division drops fractions.
                            seekDelta = DensityUtils.px2dp(view.getContext(),(int)(x-downX)) / 3;
                            if (x > downX) {
                                arrowView.setRotation(0);
                                long position = player.getCurrentPosition();
                                long duration = player.getContentDuration();
                                // Within 5 ms of the end the label shows +0 and no live seek is
                                // made, though seekDelta keeps its value.
                                if (position >= duration - 5) {
                                    seekText.setText("+0");
                                }else{
                                    seekText.setText("+" + seekDelta);
                                    if(pauseOnSwipe){
                                        applySeek();
                                    }
                                }
                            }else{
                                arrowView.setRotation(180f);
                                long position = player.getCurrentPosition();
                                if (position <= 0) {
                                    seekText.setText("-0");
                                }else{
                                    // The plain concatenation suffices because a leftward delta
                                    // already carries its minus sign.
                                    seekText.setText("" + seekDelta);
                                    if(pauseOnSwipe){
                                        applySeek();
                                    }
                                }
                            }
                            indicatorView.setVisibility(View.VISIBLE);
                            gestureConsumed = true;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                indicatorView.setVisibility(View.GONE);
                if(pauseOnSwipe){
                    // Playback resumes only if this listener handled the gesture, so a tap does
                    // not start a paused player.
                    if(gestureConsumed){
                        player.play();
                    }
                }else{
                    // Without pauseOnSwipe this is the only seek; it uses the final delta, even if
                    // the label showed +0 or -0.
                    applySeek();
                }
                break;
            }
        }
        return false;
    }

}
