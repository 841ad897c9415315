/*
 * Hosts the download fragment on a screen of its own; open starts it.
 */
package app.main.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import activitybase.BaseActivity;
import app.ui.DownloadFragment;

/**
 * The download page on a screen of its own.
 */
public final class DownloadActivity extends BaseActivity {

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, DownloadActivity.class));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // After recreation the fragment manager restores the fragment it already holds, so adding
        // only when there is no saved state avoids a second copy.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, DownloadFragment.newInstance()).commit();
        }
    }
}
