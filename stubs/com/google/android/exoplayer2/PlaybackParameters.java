// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.PlaybackParameters (not served at that
// version).
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
