/*
 * Hosts the main screen, which has three pages: browser, downloads and album. Swiping is disabled,
 * so pages change through the bottom tab bar. onCreate builds the pages and wires the tab
 * highlighting. It then passes runStartupTasks to LicenseHelper.requireLicense as its callback;
 * those tasks fetch the remote config (scripts, ad-block rules, update prompt) and may show a rate
 * prompt. Back presses return to the browser page, then go through the current tab, and finally
 * ask before exiting.
 */
package com.velvino.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JViewPager;
import com.velvino.browser.BrowserTab;

import app.http.RequestParams;
import app.http.ResponseCallback;

import app.util.NetUtils;
import app.util.BackgroundTaskDialog;
import app.util.DialogUtils;
import app.util.DownloadSettings;

import resource.id;
import resource.layout;

import app.main.LaunchActivity;
import app.main.AppBase;

import app.web.ApiRequest;
import app.web.AdBlocker;
import app.web.ScriptManager;

import app.ui.AlbumFragment;
import app.ui.DownloadFragment;
import app.ui.BrowserFragment;

import album.AlbumConfig;

import activitybase.BaseActivity;

import app.license.LicenseHelper;

import service.AppServices;

public final class MainActivity extends LaunchActivity {

    /**
     * Pages sit at fixed positions: 0 is the browser, 1 downloads and 2 the album. onBackPressed,
     * onNewIntent and onPageSelected cast getItem results by these positions.
     */
    private JViewPager viewPager;
    /**
     * Each child is a LinearLayout whose first child is the ImageView icon; the icon-selection
     * code relies on this shape. tab() relies on the child index matching the page index.
     */
    private LinearLayout tabBar;

    /**
     * Posts this app's version code to the config endpoint, with no progress dialog and with
     * caching allowed. On success it stores the returned "config" string, then reads its "script"
     * and "version" sections through ScriptManager.
     */
    private void loadRemoteConfig() {
        JSONObject post = new JSONObject();
        post.put("versionCode", DownloadSettings.getVersionCode(this));

        RequestParams request = new RequestParams();
        request.showDialog = false;
        request.useCache = true;

        ApiRequest.post(this, "https://api.example/tincat/core/config/v2", post, request, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data, int total) {

                // 保存云端返回的通用配置
                String valConfig = data.getString("config");
                ScriptManager.saveConfig(valConfig);

                // 更新配置中列出的脚本
                JSONObject scriptObj = ScriptManager.getJsonObject(MainActivity.this, "script");
                // Each entry maps a script name to its download URL. Only "adblockRule" is updated
                // with a callback, which reloads the ad-block rules; the others are updated with
                // no callback.
                for (String name : scriptObj.keySet()) {
                    String url = scriptObj.getString(name);

                    if ("adblockRule".equals(name)) {
                        // 广告拦截规则，更新后重新加载
                        ScriptManager.updateScript(MainActivity.this, url, script -> handleAdBlockRule(MainActivity.this, script));

                    } else {
                        ScriptManager.updateScript(MainActivity.this, url, null);
                    }
                }

                // 判断是否有新版本
                JSONObject verObj = ScriptManager.getJsonObject(MainActivity.this, "version");
                // Prompts only when "canUpdate" is true; fastjson's getBooleanValue gives false
                // for a missing key. The "remark" text becomes the dialog message.
                if (verObj.getBooleanValue("canUpdate")) {
                    String remark = verObj.getString("remark");
                    DialogUtils.showConfirmDialog(MainActivity.this, remark, confirmed -> handleUpdatePrompt(verObj, MainActivity.this, confirmed));
                }
            }

            // 重新加载广告拦截规则
            private static void handleAdBlockRule(BaseActivity context, String script) {
                AdBlocker.loadRules(context);
            }

            // 处理升级提示回调事件
            private static void handleUpdatePrompt(JSONObject verObj, BaseActivity context, Boolean confirmed) {
                // A Play Store details URL opens the store by its "id" query parameter:
                // details?id=pkg passes pkg. Any other URL opens as a plain link.
                if (confirmed) {
                    String url = verObj.getString("url");
                    if (url.startsWith("https://play.google.com/store/apps/details")) {
                        NetUtils.openPlayStore(context, Uri.parse(url).getQueryParameter("id"));
                    } else {
                        NetUtils.openUrl(context, url);
                    }
                }
            }
        });
    }

    /**
     * NEW_TASK lets a non-Activity context, such as the notification receiver, start this
     * activity. CLEAR_TOP removes any activities stacked above an existing MainActivity. When the
     * caller is itself an Activity, it finishes.
     */
    public static void relaunch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        DialogUtils.dismissDialog(dialog);
    }

    /**
     * The dialog is always dismissed first. If the checkbox is ticked, AlbumConfig then clears
     * history, cache, cookies, form data and storage, and after that the activity finishes.
     */
    private void confirmExit(Dialog dialog, CheckBox cb, View v) {
        DialogUtils.dismissDialog(dialog);
        if (cb.isChecked()) {
            AlbumConfig.Options options = new AlbumConfig.Options();
            options.clearHistory = true;
            options.clearCache = true;
            options.clearCookies = true;
            options.clearFormData = true;
            options.clearStorage = true;
            AlbumConfig.clear(this, options);
        }
        finish();
    }

    @Override
    public void onBackPressed() {

        // Any page other than the browser returns to the browser page without animation. On the
        // browser page the current tab handles back, and the exit dialog appears only when there
        // is no current tab.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, false);
        } else {
            BrowserFragment browserFragment = (BrowserFragment) viewPager.getAdapter().getItem(0);
            BrowserTab tab = browserFragment.getBrowser().getCurrTab();
            if (tab != null) {
                tab.goBackOrClose();
            } else {
                Dialog dialog = DialogUtils.createCenterDialog(MainActivity.this, layout.dialog_notice_exit);
                DialogUtils.showDialog(dialog);
                View dialogView = dialog.getWindow().getDecorView().getRootView();
                CheckBox cb = dialogView.findViewById(id.cb_notice_exit_ok);
                // Cancel only dismisses the dialog. Confirm goes through confirmExit, which reads
                // the checkbox at click time.
                dialogView.findViewById(id.btn_notice_exit_cancel)
                        .setOnClickListener(v -> dismissDialog(dialog, v));
                dialogView.findViewById(id.btn_notice_exit_confirm)
                        .setOnClickListener(v -> confirmExit(dialog, cb, v));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppBase.get(this).init();

        super.onCreate(savedInstanceState);

        // Android 12 以下使用 SplashScreen 兼容库
        if (NetUtils.getSdkVersion() < 31) {
            SplashScreen.installSplashScreen(this);
        }
        setContentView(layout.act_main);

        tabBar = findView(id.ll_main_footer_buttons, LinearLayout.class);

        viewPager = findView(id.view_pager, JViewPager.class);
        // With swiping off, pages change only through setCurrentItem calls such as tab(). An
        // offscreen limit of 3 keeps all three pages retained when they are not shown.
        viewPager.setDisableScroll(true);
        viewPager.setOffscreenPageLimit(3);
        // Three identical entries are added, and each builds its fragment from the position it is
        // asked for; any position past 2 gives null. The adapter is notified once, after all three
        // are added.
        for (int i = 0; i < 3; i++) {
            JViewPager.PageEntry entity = new JViewPager.PageEntry() {
                @Override
                public Fragment createFragment(int position) {
                    switch (position) {
                        case 0:
                            return BrowserFragment.newInstance();
                        case 1:
                            return DownloadFragment.newInstance();
                        case 2:
                            return AlbumFragment.newInstance();
                        default:
                            return null;
                    }
                }

                @Override
                public String getTitle(int position) {
                    return null;
                }
            };
            viewPager.addPage(entity, false);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selects only the icon at the new position: switching to page 1 marks child 1's
                // icon and clears those of children 0 and 2.
                for (int i = 0; i < tabBar.getChildCount(); i++) {
                    ImageView image = (ImageView) ((LinearLayout) tabBar.getChildAt(i)).getChildAt(0);
                    image.setSelected(i == position);
                }

                // The album page refreshes its permission state each time it is selected; any
                // failure is printed, not thrown.
                if (position == 2) {
                    try {
                        AlbumFragment albumFragment = (AlbumFragment) viewPager.getAdapter().getItem(position);
                        albumFragment.refreshPermissionState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Shows page 0 and marks its icon directly, instead of relying on the page listener.
        tab(tabBar.getChildAt(0));
        ((ImageView) ((LinearLayout) tabBar.getChildAt(0)).getChildAt(0)).setSelected(true);

        // The license check gets the license key and the Play Store URL. The remote config load
        // and the rate prompt run only if LicenseHelper invokes runStartupTasks.
        LicenseHelper.requireLicense(this, AppBase.get(this).getLicenseKey(), ScriptManager.getPlayStoreUrl(this), this::runStartupTasks);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Hands each new intent to the browser page at position 0, which reads any shared text
        // from it.
        BrowserFragment browserFragment = (BrowserFragment) viewPager.getAdapter().getItem(0);
        browserFragment.handleSharedText(intent);
    }

    /**
     * Does not call super, so nothing is written to outState and no page or fragment state is
     * saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Finds the index of the tapped tab-bar child among its siblings and shows the page at that
     * index. The comparison is by reference, and a view that is not found falls back to page 0.
     */
    public void tab(View view) {
        LinearLayout bar = (LinearLayout) view.getParent();
        int index = 0;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if ((LinearLayout) bar.getChildAt(i) == view) {
                index = i;
                break;
            }
        }
        viewPager.setCurrentItem(index, false);
    }

    private void runStartupTasks() {
        // 查询广告拦截器规则，加载脚本，检查应用升级
        loadRemoteConfig();

        showRatePrompt();
    }

    private void showRatePrompt() {
        // Runs only while "Download_Notice_Rate" is true (it defaults to true) and AppServices
        // reports at least one task. It waits 2 seconds in the background with no dialog, then
        // shows the rate dialog.
        if (!KeyValueUtil.getBoolean("Download_Notice_Rate", true)) {
            return;
        }
        if (AppServices.getTaskCount() > 0) {

            BackgroundTaskDialog.DialogConfig dialogConfig = new BackgroundTaskDialog.DialogConfig();
            dialogConfig.showDialog = false;

            BackgroundTaskDialog.runInBackground(this, dialogConfig, new BackgroundTaskDialog.TaskCallback() {

                @Override
                public Object doInBackground(BackgroundTaskDialog.TaskRunner runner) {
                    try {
                        // The sleep is only a delay. If it is interrupted, the error is printed
                        // and the dialog still follows.
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Object result) {

                    Dialog dialog = DialogUtils.createCenterDialog(MainActivity.this, layout.dialog_notice_rate);
                    dialog.getWindow().getDecorView().getRootView().findViewById(id.btn_notice_rate_confirm)
                            .setOnClickListener(v -> {
                                NetUtils.openUrl(MainActivity.this, ScriptManager.getPlayStoreUrl(MainActivity.this));
                                // Dismissing after opening the store triggers the dismiss listener
                                // below.
                                DialogUtils.dismissDialog(dialog);
                            });
                    // Any dismissal, by button or otherwise, clears the flag, so the prompt is not
                    // shown again once it has been dismissed.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dismissed) {
                            KeyValueUtil.put("Download_Notice_Rate", false);
                        }
                    });
                    DialogUtils.showDialog(dialog);
                }
            });
        }
    }
}
