/*
 * Edits the settings of the one site named by the site Intent extra. It shows the stored site name
 * and block-open-tab flag, and each switch change is written to SiteSetting at once;
 * openSiteSetting is the launcher that sets the extra.
 */
package app.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valretro.common.proxy.ProxyIntents;
import com.velvino.entity.SiteSetting;

import app.resource.ResLayout;
import app.resource.ResViewId;
import app.web.BaseProxyActivity;

public final class SiteSettingActivity extends BaseProxyActivity {

    private TextView siteNameText;
    private SwitchCompat blockOpenTabSwitch;

    private String site;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(ResLayout.albumSite);
        site = getIntent().getStringExtra("site");
        siteNameText = findView(ResViewId.siteName, TextView.class);
        blockOpenTabSwitch = findView(ResViewId.blockOpenTabSwitch, SwitchCompat.class);
        // Loading before the listener is attached keeps the initial setChecked from writing the
        // stored value back.
        loadSiteSetting();
        blockOpenTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes use the site from the extra, not the displayed name, which comes from the
                // loaded record.
                SiteSetting.setBlockOpenTab(getSite(), isChecked);
            }
        });
    }

    private void loadSiteSetting() {
        SiteSetting setting = SiteSetting.getSiteSetting(site);
        siteNameText.setText(setting.site);
        // The flag is stored as an int: only 1 shows as on, and any other value shows as off.
        blockOpenTabSwitch.setChecked(setting.blockOpenTab == 1);
    }

    private String getSite() {
        return site;
    }

    public static void openSiteSetting(Context context, String site) {
        Intent intent = ProxyIntents.create(context, SiteSettingActivity.class);
        intent.putExtra("site", site);
        context.startActivity(intent);
    }
}
