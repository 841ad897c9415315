// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.ExoPlaybackException (not served at
// that version): a source error and its cause.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends PlaybackException {

    public static final int TYPE_SOURCE = 0;

    public final int type;

    private ExoPlaybackException(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, "Source error", cause);
    }

    public IOException getSourceException() {
        return (IOException) getCause();
    }
}
