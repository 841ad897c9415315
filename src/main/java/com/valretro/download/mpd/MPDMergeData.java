package com.valretro.download.mpd;

import com.valretro.download.core.Plan;

import java.io.File;

/**
 * A static MPD whose SegmentLists name the downloaded files beside it.
 */
public class MPDMergeData {
    public Plan plan;
    public File mpdFile;
}
