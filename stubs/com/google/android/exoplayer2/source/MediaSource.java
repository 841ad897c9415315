// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.source.MediaSource (not served at that
// version; a media engine is not rebuilt). A source opens what it points at through its data
// source and tells the track groups, duration and video size it finds there; it decodes nothing.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class MediaSource {

    public long durationMs = C.TIME_UNSET;
    public VideoSize videoSize = VideoSize.UNKNOWN;

    /** Runs when the player is prepared; an IOException becomes the player's error. */
    public abstract List<TrackGroup> load(Context context) throws IOException;

    protected static String readText(DataSource dataSource, Uri uri) throws IOException {
        try (InputStream in = dataSource.open(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r", "");
        }
    }
}
