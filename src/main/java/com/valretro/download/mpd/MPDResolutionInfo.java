package com.valretro.download.mpd;

/**
 * The representations picked for an MPD task, kept in Plan.extral; audio may be empty.
 */
public class MPDResolutionInfo {
    public String videoRepresentationId;
    public String audioRepresentationId;
}
