// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.source.MergingMediaSource (not served
// at that version): the track groups of all its sources, the timing of the first.
package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MergingMediaSource extends MediaSource {

    private final MediaSource[] sources;

    public MergingMediaSource(MediaSource... sources) {
        this.sources = sources;
    }

    @Override
    public List<TrackGroup> load(Context context) throws IOException {
        List<TrackGroup> groups = new ArrayList<>();
        for (MediaSource source : sources) {
            groups.addAll(source.load(context));
        }
        durationMs = sources[0].durationMs;
        videoSize = sources[0].videoSize;
        return groups;
    }
}
