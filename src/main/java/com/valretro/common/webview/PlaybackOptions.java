/*
 * Holds one public flag marking playback as enabled.
 */
package com.valretro.common.webview;

public class PlaybackOptions {

    public boolean enabled;
}
