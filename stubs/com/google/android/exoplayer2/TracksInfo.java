// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.TracksInfo (not served at that
// version): the track groups of the current source and whether each is selected.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class TracksInfo {

    private final ImmutableList<TrackGroupInfo> trackGroupInfos;

    public TracksInfo(List<TrackGroupInfo> trackGroupInfos) {
        this.trackGroupInfos = ImmutableList.copyOf(trackGroupInfos);
    }

    public ImmutableList<TrackGroupInfo> getTrackGroupInfos() {
        return trackGroupInfos;
    }

    public static final class TrackGroupInfo {

        private final TrackGroup trackGroup;
        private final boolean selected;

        /**
         * Unlike ExoPlayer's, selection here is one flag for the whole group, with no per-track
         * selection or support levels.
         */
        public TrackGroupInfo(TrackGroup trackGroup, boolean selected) {
            this.trackGroup = trackGroup;
            this.selected = selected;
        }

        public TrackGroup getTrackGroup() {
            return trackGroup;
        }

        public int getTrackType() {
            return MimeTypes.getTrackType(trackGroup.getFormat(0).sampleMimeType);
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
