// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.ui.StyledPlayerView (not served at
// that version): holds the player, the resize mode and a subtitle view. Its controller is the
// layout's own: it gives each time bar inside the view the duration of the media once the player
// knows it and wires the play/pause button (exo_play_pause), so the settings of a built-in
// controller have nothing to act on. It renders no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

public final class StyledPlayerView extends FrameLayout {

    public static final int SHOW_BUFFERING_NEVER = 0;

    private final SubtitleView subtitleView;
    private Player player;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public StyledPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setPlayer(Player player) {
        this.player = player;
        TextView playPauseButton = findViewById(R.id.exo_play_pause);
        playPauseButton.setOnClickListener(v -> {
            if (player.isPlaying()) {
                player.pause();
                return;
            }
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                player.prepare();
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.play();
        });
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                setTimeBarDuration(StyledPlayerView.this, player.getContentDuration());
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                playPauseButton.setText(isPlaying ? "Pause" : "Play");
            }
        });
    }

    private static void setTimeBarDuration(View view, long duration) {
        if (view instanceof TimeBar) {
            ((TimeBar) view).setDuration(duration);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTimeBarDuration(((ViewGroup) view).getChildAt(i), duration);
            }
        }
    }

    public Player getPlayer() {
        return player;
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setShowNextButton(boolean show) {
    }

    public void setShowPreviousButton(boolean show) {
    }

    public void setShowFastForwardButton(boolean show) {
    }

    public void setShowRewindButton(boolean show) {
    }

    public void setShowSubtitleButton(boolean show) {
    }

    public void setControllerAutoShow(boolean autoShow) {
    }

    public void setControllerShowTimeoutMs(int timeoutMs) {
    }

    public void setShowBuffering(int showBuffering) {
    }

    public void hideController() {
    }
}
