// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.source.SingleSampleMediaSource (not
// served at that version): a side-loaded subtitle, one text track group with its label and MIME
// type once its file can be read.
package com.google.android.exoplayer2.source;

import android.content.Context;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public final class SingleSampleMediaSource extends MediaSource {

    private final DataSource.Factory dataSourceFactory;
    private final MediaItem.SubtitleConfiguration subtitle;

    private SingleSampleMediaSource(DataSource.Factory dataSourceFactory, MediaItem.SubtitleConfiguration subtitle) {
        this.dataSourceFactory = dataSourceFactory;
        this.subtitle = subtitle;
    }

    @Override
    public List<TrackGroup> load(Context context) throws IOException {
        try (InputStream in = dataSourceFactory.createDataSource().open(subtitle.uri)) {
            in.read();
        }
        return Collections.singletonList(new TrackGroup(new Format(subtitle.label, null, subtitle.mimeType)));
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * durationUs is ignored, so the source's durationMs stays C.TIME_UNSET. ExoPlayer's
         * factory gives the created source that duration.
         */
        public SingleSampleMediaSource createMediaSource(MediaItem.SubtitleConfiguration subtitle, long durationUs) {
            return new SingleSampleMediaSource(dataSourceFactory, subtitle);
        }
    }
}
