package com.valretro.common.webview;

/**
 * The default WebViewSettings, under the name the embedded dialog uses.
 */
public class WebViewConfig extends WebViewSettings {
}
