package com.valretro.common.webview;

import android.view.ViewGroup;

/**
 * What a CommonWebView is set up with. Each answer has a default, and a caller overrides the ones
 * it needs; CommonWebView asks them again before every load.
 */
public class WebViewSettings {

    /**
     * Whether a page may open new windows; they are handed to WebViewCallback.createWindow.
     */
    public boolean supportMultipleWindows() {
        return false;
    }

    /**
     * Where a page's fullscreen video is shown; null leaves fullscreen off.
     */
    public ViewGroup getFullscreenContainer() {
        return null;
    }

    /**
     * Whether pages load with a desktop browser's user agent.
     */
    public boolean isDesktopMode() {
        return false;
    }
}
