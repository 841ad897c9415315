/*
 * Passes each request unchanged to NetUtils: a market page for a package name, text shared under a
 * title, or an email with its recipient, subject and body.
 */
package com.valretro.common.util;

import android.app.Activity;

import app.util.NetUtils;

/**
 * The common library's names for the intents of app.util.NetUtils.
 */
public final class IntentUtil {

    public static void openMarket(Activity activity, String packageName) {
        NetUtils.openAppMarket(activity, packageName);
    }

    public static void share(Activity activity, String title, String text) {
        NetUtils.shareText(activity, title, text);
    }

    public static void sendEmail(Activity activity, String to, String subject, String body) {
        NetUtils.sendEmail(activity, to, subject, body);
    }
}
