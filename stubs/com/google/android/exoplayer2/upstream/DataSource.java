// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.upstream.DataSource (not served at
// that version): opens a URI as a stream.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    InputStream open(Uri uri) throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
