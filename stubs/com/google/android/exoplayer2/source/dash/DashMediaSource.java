// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.source.dash.DashMediaSource (not
// served at that version): reads the manifest and gives a track group per audio and text
// AdaptationSet, by its mimeType, lang and label, and the mediaPresentationDuration of a static
// (not live) manifest as the duration. It fetches no segments.
package com.google.android.exoplayer2.source.dash;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public final class DashMediaSource extends MediaSource {

    private static final Pattern ADAPTATION_SET = Pattern.compile("<AdaptationSet\\b[^>]*>");
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s(\\w+)=\"([^\"]*)\"");
    private static final Pattern DURATION = Pattern.compile("mediaPresentationDuration=\"([^\"]*)\"");

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private DashMediaSource(DataSource.Factory dataSourceFactory, MediaItem mediaItem) {
        this.dataSourceFactory = dataSourceFactory;
        uri = mediaItem.localConfiguration.uri;
    }

    @Override
    public List<TrackGroup> load(Context context) throws IOException {
        String manifest = readText(dataSourceFactory.createDataSource(), uri);
        if (!manifest.contains("<MPD")) {
            throw new IOException("Not a DASH manifest");
        }
        List<TrackGroup> groups = new ArrayList<>();
        Matcher set = ADAPTATION_SET.matcher(manifest);
        while (set.find()) {
            String mimeType = null, language = null, label = null;
            // Only double-quoted attributes match here, so an attribute written with single quotes
            // is skipped, though an XML parser such as ExoPlayer's accepts both.
            Matcher m = ATTRIBUTE.matcher(set.group());
            while (m.find()) {
                switch (m.group(1)) {
                    case "mimeType": mimeType = m.group(2); break;
                    case "lang": language = m.group(2); break;
                    case "label": label = m.group(2); break;
                }
            }
            if (mimeType != null && !mimeType.startsWith("video/")) {
                // ExoPlayer's DashMediaSource puts one Format per Representation in each group and
                // keeps video sets. Here each group holds a single Format built only from the
                // AdaptationSet's own attributes.
                groups.add(new TrackGroup(new Format(label, language, mimeType)));
            }
        }
        Matcher duration = DURATION.matcher(manifest);
        if (!manifest.contains("type=\"dynamic\"") && duration.find()) {
            // an xs:duration, such as PT12S or P0Y0M0DT0H0M12.000S
            try {
                durationMs = DatatypeFactory.newInstance().newDuration(duration.group(1)).getTimeInMillis(new Date(0));
            } catch (DatatypeConfigurationException e) {
                throw new IOException(e);
            }
        }
        return groups;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(dataSourceFactory, mediaItem);
        }
    }
}
