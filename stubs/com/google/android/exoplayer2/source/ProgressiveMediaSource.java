// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.source.ProgressiveMediaSource (not
// served at that version): opens the media to see that it is there, and takes the duration and size
// of a file or content URI from the platform's MediaMetadataRetriever. It extracts no tracks.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public final class ProgressiveMediaSource extends MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private ProgressiveMediaSource(DataSource.Factory dataSourceFactory, MediaItem mediaItem) {
        this.dataSourceFactory = dataSourceFactory;
        uri = mediaItem.localConfiguration.uri;
    }

    @Override
    public List<TrackGroup> load(Context context) throws IOException {
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            in.read();
        }
        if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (duration != null) {
                    durationMs = Long.parseLong(duration);
                }
                if (width != null && height != null) {
                    videoSize = new VideoSize(Integer.parseInt(width), Integer.parseInt(height));
                }
            } catch (RuntimeException e) {
                // not a container the platform reads: duration and size stay unknown
            } finally {
                retriever.release();
            }
        }
        return Collections.emptyList();
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(dataSourceFactory, mediaItem);
        }
    }
}
