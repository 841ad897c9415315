package httpserver;

import android.net.Uri;

/**
 * A video the local server offers, by its file name.
 */
public class VideoInfo {
    public Uri uri;
    public String fileName;
    public long fileLength;
    public String mimeType;
}
