// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.trackselection.TrackSelectionParameters
// (not served at that version): the disabled track types and the forced tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class TrackSelectionParameters {

    public static final TrackSelectionParameters DEFAULT_WITHOUT_CONTEXT = new Builder().build();

    /**
     * Only disabled types and overrides are kept; ExoPlayer's parameters also carry preferences
     * such as languages and size limits.
     */
    public final ImmutableSet<@C.TrackType Integer> disabledTrackTypes;
    public final TrackSelectionOverrides trackSelectionOverrides;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = ImmutableSet.copyOf(builder.disabledTrackTypes);
        trackSelectionOverrides = builder.trackSelectionOverrides;
    }

    public Builder buildUpon() {
        return new Builder().setDisabledTrackTypes(disabledTrackTypes).setTrackSelectionOverrides(trackSelectionOverrides);
    }

    public static class Builder {

        private Set<@C.TrackType Integer> disabledTrackTypes = ImmutableSet.of();
        private TrackSelectionOverrides trackSelectionOverrides = TrackSelectionOverrides.EMPTY;

        public Builder setDisabledTrackTypes(Set<@C.TrackType Integer> disabledTrackTypes) {
            this.disabledTrackTypes = disabledTrackTypes;
            return this;
        }

        public Builder setTrackSelectionOverrides(TrackSelectionOverrides overrides) {
            trackSelectionOverrides = overrides;
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
