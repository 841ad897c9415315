// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.Player (not served at that version):
// the states, the listener and the members the player's views call.
package com.google.android.exoplayer2;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onTracksInfoChanged(TracksInfo tracksInfo) {
        }
    }

    void addListener(Listener listener);

    void prepare();

    int getPlaybackState();

    long getCurrentPosition();

    long getContentDuration();

    void seekTo(long positionMs);

    boolean isPlaying();

    void play();

    void pause();
}
