/*
 * Starts the web app screen for a url, always passing false as the third argument.
 */
package app.main.web;

import android.app.Activity;

import com.webapp.activity.WebappActivity;

/**
 * The old name of WebappActivity.startWebapp.
 */
public final class WebAppActivity {

    public static void open(Activity activity, String url) {
        WebappActivity.startWebapp(activity, url, false);
    }
}
