// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.C (not served at that version): the
// constants the player uses.
package com.google.android.exoplayer2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class C {

    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_IMAGE = 4;

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    @Target(ElementType.TYPE_USE)
    public @interface TrackType {
    }

    private C() {
    }
}
