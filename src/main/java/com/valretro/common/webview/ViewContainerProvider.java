package com.valretro.common.webview;

import android.view.ViewGroup;

/**
 * Where a page's fullscreen video is shown: WebViewSettings.getFullscreenContainer under the
 * webapp's name.
 */
public interface ViewContainerProvider {
    ViewGroup getViewContainer();
}
