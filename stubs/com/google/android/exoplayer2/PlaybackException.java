// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.PlaybackException (not served at that
// version).
package com.google.android.exoplayer2;

public class PlaybackException extends Exception {

    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
