// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.SeekParameters (not served at that
// version). The stand-in seeks exactly, as it has no frames to snap to.
package com.google.android.exoplayer2;

public final class SeekParameters {

    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();

    private SeekParameters() {
    }
}
