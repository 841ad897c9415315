/*
 * Shows the about screen, with the version label followed by the version name from
 * DownloadSettings; openAbout starts it through ProxyIntents.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.valretro.common.proxy.ProxyIntents;
import com.velvino.R;

import app.util.DownloadSettings;
import app.web.BaseProxyActivity;

/**
 * The about screen: the app's name and version.
 */
public final class AboutActivity extends BaseProxyActivity {

    public static void openAbout(Context context) {
        context.startActivity(ProxyIntents.create(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.album_about);
        // The label string and the version name are joined with one space between them.
        findView(R.id.version, TextView.class).setText(getContext().getString(R.string.album_version) + " " + DownloadSettings.getVersionName(getContext()));
    }
}
