package com.valretro.common.activity;

/**
 * Set up by a launcher before its super.onCreate: from then on the app counts as started, so the
 * activities built on this library's BaseActivity open, as AppBase.init does for the app's own
 * launcher.
 */
public final class ActivityConfig {
    static volatile boolean initialized;

    public static void init() {
        initialized = true;
    }
}
