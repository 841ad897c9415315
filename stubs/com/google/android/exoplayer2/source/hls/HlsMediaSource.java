// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.source.hls.HlsMediaSource (not served
// at that version): reads the playlist and gives a track group per audio and subtitle rendition
// (#EXT-X-MEDIA) of a master playlist, and the duration of a media playlist with #EXT-X-ENDLIST (of
// a master, its first variant's): the sum of its #EXTINF values. It fetches no segments.
package com.google.android.exoplayer2.source.hls;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource extends MediaSource {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern VARIANT = Pattern.compile("#EXT-X-STREAM-INF:.*\n(.+)");
    private static final Pattern SEGMENT = Pattern.compile("#EXTINF:([\\d.]+)");

    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;

    private HlsMediaSource(DataSource.Factory dataSourceFactory, MediaItem mediaItem) {
        this.dataSourceFactory = dataSourceFactory;
        uri = mediaItem.localConfiguration.uri;
    }

    @Override
    public List<TrackGroup> load(Context context) throws IOException {
        String playlist = readText(dataSourceFactory.createDataSource(), uri);
        if (!playlist.startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header.");
        }
        List<TrackGroup> groups = new ArrayList<>();
        for (String line : playlist.split("\n")) {
            if (!line.startsWith("#EXT-X-MEDIA:")) {
                continue;
            }
            String type = null, name = null, language = null;
            Matcher m = ATTRIBUTE.matcher(line.substring(13));
            while (m.find()) {
                String value = m.group(2).replace("\"", "");
                switch (m.group(1)) {
                    case "TYPE": type = value; break;
                    case "NAME": name = value; break;
                    case "LANGUAGE": language = value; break;
                }
            }
            if ("AUDIO".equals(type)) {
                // Every audio rendition gets audio/mp4a-latm here, whatever its CODECS attribute
                // says; ExoPlayer derives the sample MIME type from the codecs.
                groups.add(new TrackGroup(new Format(name, language, "audio/mp4a-latm")));
            } else if ("SUBTITLES".equals(type)) {
                groups.add(new TrackGroup(new Format(name, language, "text/vtt")));
            }
        }
        Matcher variant = VARIANT.matcher(playlist);
        String media = !variant.find() ? playlist : readText(dataSourceFactory.createDataSource(),
                Uri.parse(URI.create(uri.toString()).resolve(variant.group(1)).toString()));
        if (media.contains("#EXT-X-ENDLIST")) {
            double seconds = 0;
            for (Matcher segment = SEGMENT.matcher(media); segment.find(); ) {
                seconds += Double.parseDouble(segment.group(1));
            }
            durationMs = Math.round(seconds * 1000);
        }
        return groups;
    }

    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(dataSourceFactory, mediaItem);
        }
    }
}
