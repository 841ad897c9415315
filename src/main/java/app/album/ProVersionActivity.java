/*
 * Shows the pro-version screen, opened through the static openProVersion launcher, and its
 * goToPlay handler sends the user to the app store listing for a fixed package name.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.valretro.common.proxy.ProxyIntents;

import app.resource.ResLayout;
import app.util.NetUtils;
import app.web.BaseProxyActivity;

public final class ProVersionActivity extends BaseProxyActivity {
    public static void openProVersion(Context context) {
        context.startActivity(ProxyIntents.create(context, ProVersionActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(ResLayout.albumProVersion);
    }

    /**
     * Opens the store listing for the package "com.valretro.velvino.pro".
     */
    public void goToPlay(View view) {
        NetUtils.openAppStore(getContext(), "com.valretro.velvino.pro");
    }
}
