// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.source.rtsp.RtspMediaSource (not
// served at that version). The stand-in speaks no RTSP: preparing it fails as a source error.
package com.google.android.exoplayer2.source.rtsp;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;

import java.io.IOException;
import java.util.List;

public final class RtspMediaSource extends MediaSource {

    private final Uri uri;

    private RtspMediaSource(MediaItem mediaItem) {
        uri = mediaItem.localConfiguration.uri;
    }

    @Override
    public List<TrackGroup> load(Context context) throws IOException {
        throw new IOException("RTSP is not played here: " + uri);
    }

    public static final class Factory {

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem);
        }
    }
}
