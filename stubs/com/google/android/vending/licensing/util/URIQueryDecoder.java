// Stand-in for Google Play licensing (com.google.android.vending.licensing, not served): reads the
// name=value pairs of a URI's query, URL-decoded, into a map.
package com.google.android.vending.licensing.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;

public class URIQueryDecoder {

    public static void DecodeQuery(URI uri, Map<String, String> params) {
        String query = uri.getRawQuery();
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.put(name, value);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
