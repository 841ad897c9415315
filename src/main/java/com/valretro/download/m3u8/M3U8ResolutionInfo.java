package com.valretro.download.m3u8;

/**
 * The variant picked for a master playlist, kept in Plan.extral.
 */
public class M3U8ResolutionInfo {
    public String videoUrl;
}
