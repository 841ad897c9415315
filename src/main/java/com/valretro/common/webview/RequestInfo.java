package com.valretro.common.webview;

import java.util.Map;

/**
 * One request a page made, as RequestMonitor records it.
 */
public class RequestInfo {

    public String url;

    /** The page that made the request; null for a blocked request. */
    public String pageUrl;

    public Map<String, String> headers;

    public boolean isRedirect;
}
