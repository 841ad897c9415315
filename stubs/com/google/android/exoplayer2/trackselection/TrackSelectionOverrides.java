// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.trackselection.TrackSelectionOverrides
// (not served at that version): the tracks forced per track group, one group per track type.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indices are not range-checked here, whereas ExoPlayer's TrackSelectionOverride constructor
 * throws IndexOutOfBoundsException for an index below 0 or at or past the group's length.
 */
public final class TrackSelectionOverrides {

    public static final TrackSelectionOverrides EMPTY = new TrackSelectionOverrides(ImmutableMap.of());

    private final ImmutableMap<TrackGroup, TrackSelectionOverride> overrides;

    private TrackSelectionOverrides(Map<TrackGroup, TrackSelectionOverride> overrides) {
        this.overrides = ImmutableMap.copyOf(overrides);
    }

    public Builder buildUpon() {
        return new Builder(overrides);
    }

    public TrackSelectionOverride getOverride(TrackGroup trackGroup) {
        return overrides.get(trackGroup);
    }

    public ImmutableList<TrackSelectionOverride> asList() {
        return overrides.values().asList();
    }

    public static final class Builder {

        private final HashMap<TrackGroup, TrackSelectionOverride> overrides;

        private Builder(Map<TrackGroup, TrackSelectionOverride> overrides) {
            this.overrides = new HashMap<>(overrides);
        }

        /** Replaces the overrides of the override's track type with it. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            overrides.values().removeIf(o -> o.getTrackType() == override.getTrackType());
            overrides.put(override.trackGroup, override);
            return this;
        }

        public TrackSelectionOverrides build() {
            return new TrackSelectionOverrides(overrides);
        }
    }

    public static final class TrackSelectionOverride {

        public final TrackGroup trackGroup;
        public final ImmutableList<Integer> trackIndices;

        /**
         * Unlike ExoPlayer, no IndexOutOfBoundsException is thrown for an index outside the group.
         */
        public TrackSelectionOverride(TrackGroup trackGroup, List<Integer> trackIndices) {
            this.trackGroup = trackGroup;
            this.trackIndices = ImmutableList.copyOf(trackIndices);
        }

        public int getTrackType() {
            return MimeTypes.getTrackType(trackGroup.getFormat(0).sampleMimeType);
        }
    }
}
