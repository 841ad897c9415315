// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.MediaItem (not served at that
// version): a URI and a side-loaded subtitle's configuration.
package com.google.android.exoplayer2;

import android.net.Uri;

/**
 * Unlike ExoPlayer's MediaItem, this one has no Builder and no media id, metadata or clipping
 * settings, and only fromUri creates it.
 */
public final class MediaItem {

    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri) {
        localConfiguration = new LocalConfiguration(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }

    public static final class LocalConfiguration {

        public final Uri uri;

        private LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public static final class SubtitleConfiguration {

        public final Uri uri;
        public final String mimeType;
        public final String label;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            label = builder.label;
        }

        public static final class Builder {

            private final Uri uri;
            private String mimeType;
            private String label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
