/*
 * Holds one selectable track, given by type, group, index and format, and builds a label from the
 * format's label and language.
 */
package app.player.view;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

import app.util.StringUtils;

public class TrackOption {
    public int trackType;
    public TrackGroup trackGroup;
    public int trackIndex;
    public Format format;
    /**
     * Each non-empty part is followed by a space, so a label "English" with language "en" gives
     * "English en ". The result is empty when both are empty. format must be set.
     */
    public String getDisplayName() {
        String name = "";
        if(!StringUtils.isEmpty(format.label)){
            name += format.label + " ";
        }
        if(!StringUtils.isEmpty(format.language)){
            name += format.language + " ";
        }
        return name;
    }
}
