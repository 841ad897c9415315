/*
 * Hosts the in-app browser's start page: a search engine icon, a grid of sites from
 * ScriptManager's "siteArray", a tab counter and menus. Every way of opening an address (typed,
 * grid tap, bookmark, history, shared text, manual link) ends in loadUrl, which loads into the
 * current tab or a newly added one. onCreateView binds views and handlers, attaches the Browser to
 * the activity's container with a tab listener, and calls refreshView. That refresh runs again on
 * resume, after an engine choice, and when the current tab becomes null. onPause pauses all tabs,
 * and onResume resumes only the current one.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.juicer.view.JGridView;
import com.velvino.browser.Browser;
import com.velvino.browser.BrowserTab;

import activitybase.BaseActivity;

import app.album.AboutActivity;
import album.AddressInputActivity;
import album.BookmarkActivity;
import app.album.HistoryActivity;
import app.album.SettingsActivity;
import app.main.AppBase;
import app.resource.DrawableIds;
import resource.LayoutIds;
import resource.StringIds;
import resource.ViewIds;
import app.util.DialogUtils;
import app.util.DownloadSettings;
import app.util.NetUtils;
import app.util.StringUtils;
import app.web.ScriptManager;

import layout.ViewBuilder;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BrowserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public final class BrowserFragment extends Fragment {
    private Browser browser;
    private TextView tabCountText;
    private ImageView engineIcon;
    private JGridView siteGrid;

    public static Fragment newInstance() {
        Fragment fragment = new BrowserFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private void refreshView() {
        // The saved engine defaults to "Google". A value that matches neither case leaves the icon
        // as it was.
        String engine = KeyValueUtil.getString("SearchEngine", "Google");
        switch (engine) {
            case "Google": engineIcon.setImageResource(DrawableIds.googleIcon); break;
            case "Bing": engineIcon.setImageResource(DrawableIds.bingIcon); break;
        }

        // Clearing first keeps repeated refreshes from duplicating the site list.
        siteGrid.getAdapter().clear(false);
        JSONArray jSiteArray = ScriptManager.getJsonArray(getContext(), "siteArray");
        siteGrid.addItems(jSiteArray, LayoutIds.itemSite, true);

        // Concatenating with "" hands setText a string; passing the int size would make it be read
        // as a resource ID.
        tabCountText.setText(""+browser.getTabList().size());
    }

    public void loadUrl(String url) {
        // Empty addresses are ignored.
        if (StringUtils.isEmpty(url)) return;
        BrowserTab tab = browser.getCurrTab();
        // With no current tab a new one is added, so the address always has a tab to load in.
        if (tab == null) {
            tab = browser.addTab(false);
        }
        tab.loadUrl(url);
    }

    /**
     * This click handler is bound by name. The entered address goes straight to loadUrl.
     */
    public void address(View view) {
        AddressInputActivity.open((BaseActivity) getActivity(), null, address -> searchForAddress(address));
    }

    private void searchForAddress(String address) {
        loadUrl(address);
    }

    public void downloadManual(View view) {
        loadUrl(ScriptManager.getManualUrl(getActivity()));
    }

    public void more(View view) {
        BaseActivity activity = (BaseActivity) getActivity();
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(activity, view);
        // The Pro entry appears only in the non-pro app, which matches the proView visibility set
        // in onCreateView.
        if (!AppBase.get(getContext()).isProVersion()) {
            menu.addItem("Pro Version", () -> openProDialog());
        }
        menu.addItem(getString(StringIds.bookmarks), () -> pickAddressFromBookmarks(activity));
        menu.addItem(getString(StringIds.history), () -> openHistory(activity));
        menu.addItem(getString(StringIds.rateApp), () -> rateApp(activity));
        menu.addItem(getString(StringIds.share), () -> shareApp(activity));
        menu.addItem(getString(StringIds.feedback), () -> sendFeedback(activity));
        menu.addItem(getString(StringIds.privacyPolicy), () -> openPrivacyPolicy(activity));
        menu.show();
    }

    private void openProDialog() {
        AboutActivity.openAbout(getActivity());
    }

    private void pickAddressFromBookmarks(BaseActivity activity) {
        BookmarkActivity.pick(activity, url -> searchForTab(url));
    }

    private void searchForTab(String url) {
        loadUrl(url);
    }

    private void openHistory(BaseActivity activity) {
        HistoryActivity.pick(activity, url -> searchForHistory(url));
    }

    private void searchForHistory(String url) {
        loadUrl(url);
    }

    /**
     * These helpers are static and take the activity as a parameter, because they use no fragment
     * state.
     */
    private static void rateApp(BaseActivity activity) {
        NetUtils.openAppMarket(activity, activity.getPackageName());
    }

    private static void shareApp(BaseActivity activity) {
        NetUtils.shareText(activity, "Share", ScriptManager.getShareText(activity));
    }

    private static void sendFeedback(BaseActivity activity) {
        String packageName = activity.getPackageName();
        String versionCode = "" + DownloadSettings.getVersionCode(activity);
        String versionName = DownloadSettings.getVersionName(activity);
        String cpuVersion = NetUtils.getCpuAbi();
        String feedbackEmail = ScriptManager.getFeedbackEmail(activity);
        // The body leaves blank lines for the user's text, then lists package, version code,
        // version name and CPU ABI for diagnosis.
        NetUtils.sendEmail(activity, feedbackEmail, "Video Download Feedback",
            "write your feedback here\n\n\n\n\n" +
                "Package: " + packageName + "\n" +
                "VersionCode: " + versionCode + "\n" +
                "VersionName: " + versionName + "\n" +
                "CPU: " + cpuVersion);
    }

    private static void openPrivacyPolicy(BaseActivity activity) {
        SettingsActivity.openSettings(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBuilder viewBuilder = new ViewBuilder(inflater.getContext(), LayoutIds.fragmentBrowser);
        viewBuilder.bindClickHandlers(this);

        View proView = viewBuilder.findView(ViewIds.proView);
        // The pro version hides the upgrade view; otherwise it is shown.
        proView.setVisibility(AppBase.get(getContext()).isProVersion() ? View.GONE : View.VISIBLE);

        engineIcon = viewBuilder.findTypedView(ViewIds.searchEngineIcon, ImageView.class);

        String announcement = ScriptManager.getAnnouncement(getContext());
        // The announcement view is touched only when there is text; otherwise it keeps its layout
        // visibility.
        if (!StringUtils.isEmpty(announcement)) {
            TextView tvAnnouncement = viewBuilder.findTypedView(ViewIds.noticeText, TextView.class);
            tvAnnouncement.setText(announcement);
            tvAnnouncement.setVisibility(View.VISIBLE);
        }

        siteGrid = viewBuilder.findTypedView(ViewIds.gridView, JGridView.class);
        siteGrid.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onGridClick(View view, JSONObject item, int position) {
                loadUrl(item.getString("url"));
            }
        });

        tabCountText = viewBuilder.findTypedView(ViewIds.tabCountText, TextView.class);
        browser = viewBuilder.findTypedView(ViewIds.browser, Browser.class);
        // The container is looked up in the activity, not in this fragment's view, so the activity
        // layout must already hold it when onCreateView runs.
        FrameLayout browserContainer = getActivity().findViewById(ViewIds.browserContainer);
        Browser.TabListener callbacks = new Browser.TabListener() {
            @Override public void onTabAdded(BrowserTab tab) {}
            @Override public void onTabRemoved(BrowserTab tab) {}
            // Only a null current tab triggers a refresh, which redraws the start page and tab
            // count. Additions, removals and non-null tab changes are ignored.
            @Override public void onCurrentTabChanged(BrowserTab tab) { if (tab == null) { refreshFromListener(BrowserFragment.this); } }
        };
        browser.setContainerAndListener(browserContainer, callbacks);
        refreshView();

        // Text shared in the launching Intent is loaded here, once the browser exists. Before this
        // point browser is null, and handleSharedText returns early.
        handleSharedText(getActivity().getIntent());
        return viewBuilder.getRoot();
    }

    /**
     * The tab listener in onCreateView calls this.
     */
    static void refreshFromListener(BrowserFragment fragment) {
        fragment.refreshView();
    }

    public void showTabIndiator(View view) {
        browser.showTabOverview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every tab is paused when the fragment leaves the foreground, but onResume resumes only
        // the current tab.
        browser.pauseAllTabs();
    }

    public void handleSharedText(Intent intent) {
        // The null check makes an early call, before onCreateView has set the browser, do nothing.
        if (browser == null) return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (!StringUtils.isEmpty(text)) {
            loadUrl(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        browser.resumeCurrentTab();
        refreshView();
    }

    public void proVersion(View view) {
        AboutActivity.openAbout(getActivity());
    }

    public void history(View view) {
        HistoryActivity.pick(((BaseActivity)getActivity()), url -> searchForSite(url));
    }

    private void searchForSite(String url) {
        loadUrl(url);
    }

    public void searchEngine(View view) {
        DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
        // Each menu item captures its own engine name. These names must match the cases in
        // refreshView, or the icon will not change.
        String engines[] = { "Google", "Bing" };
        for (String engine : engines) {
            menu.addItem(engine, () -> saveSearchEngine(engine));
        }
        menu.show();
    }

    private void saveSearchEngine(String engine) {
        // The choice is stored under "SearchEngine", the key refreshView reads, and refreshView is
        // then called at once to update the icon.
        KeyValueUtil.put("SearchEngine", engine);
        refreshView();
    }

    public Browser getBrowser() {
        return browser;
    }
}
