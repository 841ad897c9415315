package com.valretro.thindownload;

/**
 * A finished download: where it came from and the file it was saved to.
 */
public final class DownloadRequest {
    public final String url;
    public final String filePath;

    public DownloadRequest(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }
}
