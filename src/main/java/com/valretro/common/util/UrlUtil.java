package com.valretro.common.util;

import android.app.Activity;

import app.util.NetUtils;

/**
 * The common library's name for NetUtils.openUrl.
 */
public final class UrlUtil {

    public static void openUrl(Activity activity, String url) {
        NetUtils.openUrl(activity, url);
    }
}
