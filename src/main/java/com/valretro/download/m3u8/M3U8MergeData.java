package com.valretro.download.m3u8;

import com.valretro.download.core.Plan;

import java.io.File;

/**
 * A local playlist of the downloaded segments beside it, and the EXT-X-MAP init segment, if any.
 */
public class M3U8MergeData {
    public Plan plan;
    public File m3u8File;
    public File initFile;
}
