// Stand-in for ExoPlayer 2.17's com.google.android.exoplayer2.upstream.DefaultHttpDataSource (not
// served at that version): an HTTP GET with the given User-Agent, request properties, timeouts and
// redirects (across http and https when allowed).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource implements DataSource {

    private final Factory settings;

    private DefaultHttpDataSource(Factory settings) {
        this.settings = settings;
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; redirects <= 20; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(settings.connectTimeoutMs);
            connection.setReadTimeout(settings.readTimeoutMs);
            connection.setInstanceFollowRedirects(!settings.allowCrossProtocolRedirects);
            if (settings.userAgent != null) {
                connection.setRequestProperty("User-Agent", settings.userAgent);
            }
            for (Map.Entry<String, String> property : settings.requestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (settings.allowCrossProtocolRedirects && code / 100 == 3 && location != null) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code / 100 != 2) {
                connection.disconnect();
                // A non-2xx response gives a plain IOException here; ExoPlayer throws
                // InvalidResponseCodeException, which carries the code and headers.
                throw new IOException("Response code: " + code);
            }
            return connection.getInputStream();
        }
        throw new IOException("Too many redirects");
    }

    public static final class Factory implements DataSource.Factory {

        private String userAgent;
        private final Map<String, String> requestProperties = new HashMap<>();
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.clear();
            requestProperties.putAll(properties);
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int timeoutMs) {
            connectTimeoutMs = timeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int timeoutMs) {
            readTimeoutMs = timeoutMs;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }
}
