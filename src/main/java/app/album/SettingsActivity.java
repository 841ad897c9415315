/*
 * Shows the current download and browsing settings and edits them. refreshSettings reads every
 * displayed value from DownloadPrefs, DownloadPath and Setting, and the two switches write their
 * new state straight back. The thread count and download folder go through pickers whose callbacks
 * call refreshSettings again, while the other handlers open the about, site setting and language
 * screens or clear the cache.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.valretro.common.proxy.ProxyIntents;
import com.velvino.core.Setting;

import app.main.AppBase;
import app.resource.ResId;
import app.resource.ResLayout;
import app.resource.ResViewId;
import app.storage.DownloadPath;
import app.storage.DownloadPrefs;
import app.web.BaseProxyActivity;

public final class SettingsActivity extends BaseProxyActivity {

    private TextView m3u8ThreadText;
    private TextView downloadPathText;
    private SwitchCompat sniffSwitch;
    private SwitchCompat adBlockSwitch;
    private TextView languageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(ResLayout.albumSettings);
        getActivity().getWindow().setStatusBarColor(getActivity().getColor(ResId.albumStatusBar));
        m3u8ThreadText = findView(ResViewId.threadCount, TextView.class);
        downloadPathText = findView(ResViewId.downloadPath, TextView.class);
        sniffSwitch = findView(ResViewId.sniffSwitch, SwitchCompat.class);
        adBlockSwitch = findView(ResViewId.adBlockSwitch, SwitchCompat.class);
        languageText = findView(ResViewId.language, TextView.class);
        // Values are loaded before the listeners are attached, so setting the switches from
        // storage does not write the same values back.
        refreshSettings();
        sniffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DownloadPrefs.setSniffEnabled(isChecked);
            }
        });
        adBlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.setAdBlockEnabled(isChecked);
            }
        });
    }

    private void refreshSettings() {
        // Concatenating with an empty string passes text; setText given a bare int would take it
        // as a string resource id.
        m3u8ThreadText.setText("" + DownloadPrefs.getInstance().getConfig().threadCount);
        DocumentFile downloadDir = DownloadPath.getDownloadDir(getContext());
        downloadPathText.setText(DownloadPath.getDisplayPath(downloadDir));
        // Later refreshes run with the listeners attached, but setChecked fires them only when the
        // state actually changes.
        sniffSwitch.setChecked(DownloadPrefs.getInstance().getConfig().sniffEnabled);
        adBlockSwitch.setChecked(Setting.isAdBlockEnabled());
        languageText.setText(Setting.getLanguage().title);
    }

    public static void openSettings(Context context) {
        context.startActivity(ProxyIntents.create(context, SettingsActivity.class));
    }

    public void about(View view) {
        AboutActivity.openAbout(getActivity());
    }

    public void clearCache(View view) {
        CacheClearer.clear(getActivity());
    }

    public void downloadLocation(View view) {
        DownloadPath.pickDownloadDir(getActivity(), true, file -> onDownloadPathChanged(file));
    }

    public void siteSetting(View view) {
        SiteSettingListActivity.openSiteSettingList(getActivity());
    }

    private void onDownloadPathChanged(DocumentFile path) {
        // The chosen folder is ignored here; refreshSettings reads the stored download folder
        // again.
        refreshSettings();
    }

    public void setM3U8Thread(View view) {
        // The thread count picker is reached only through the pro check in runIfPro.
        AppBase.get(getContext()).runIfPro(() -> pickM3u8Thread());
    }

    private void pickM3u8Thread() {
        DownloadPrefs.getInstance().pickThreadCount(getActivity(), threadCount -> onM3u8ThreadChanged(threadCount));
    }

    private void onM3u8ThreadChanged(Integer threadCount) {
        // The new count is read back from DownloadPrefs rather than taken from the argument.
        refreshSettings();
    }

    public void language(View view) {
        LanguageActivity.openLanguages(getActivity());
    }
}
