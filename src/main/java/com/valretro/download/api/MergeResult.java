package com.valretro.download.api;

/**
 * Outcome of a merge, handed to the merge callback.
 */
public final class MergeResult {
    public boolean success;
}
