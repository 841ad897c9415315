// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.upstream.ContentDataSource (not served
// at that version): reads through the ContentResolver, which opens content:// and file:// URIs.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ContentDataSource implements DataSource {

    private final Context context;

    public ContentDataSource(Context context) {
        this.context = context;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Could not open input stream for: " + uri);
        }
        return in;
    }
}
