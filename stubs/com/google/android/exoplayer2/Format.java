// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.Format (not served at that version):
// what a track is, as far as the menus read it.
package com.google.android.exoplayer2;

public final class Format {

    public final String label;
    public final String language;
    public final String sampleMimeType;

    public Format(String label, String language, String sampleMimeType) {
        this.label = label;
        this.language = language;
        this.sampleMimeType = sampleMimeType;
    }
}
