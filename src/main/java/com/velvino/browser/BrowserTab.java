/*
 * Builds one browser tab: a layout holding a CommonWebView, a title bar with page title and tab
 * count, a progress bar, reload and stop actions, and a popup menu. The constructor wires
 * WebViewSettings and a WebViewCallback that feed page events back into this tab and into the
 * owning Browser. Browser creates a new tab for each new-window request and removes this tab when
 * the page closes or back history runs out. Browser toggles visibility through show and hide,
 * which also resume and pause the webview. destroy releases the webview and sets the field to
 * null, which later callbacks check for. After each page load, an injected script reports whether
 * the page has video; if so, a remote extraction script runs and can shake the icon. Tapping the
 * icon runs the same extraction and opens a media list.
 */
package com.velvino.browser;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.DomInfo;
import com.valretro.common.webview.WebViewCallback;
import com.valretro.common.webview.WebViewSettings;
import com.valretro.download.api.DownloadInfo;
import com.velvino.core.Setting;
import com.velvino.entity.Bookmark;
import com.velvino.entity.History;
import com.velvino.entity.SiteSetting;

import album.AddressDialog;
import app.album.HistoryActivity;
import app.album.MediaListActivity;
import album.SearchDialog;
import app.album.SettingsActivity;
import app.album.SiteSettingActivity;
import app.http.RequestParams;
import app.http.ResponseCallback;
import resource.LayoutIds;
import resource.StringIds;
import resource.ViewIds;
import app.ui.DownloadFragment;
import app.util.DialogUtils;
import app.util.NetUtils;
import app.util.StringUtils;
import app.util.ViewRemover;
import view.ViewBuilder;
import app.web.AdBlocker;
import app.web.ApiRequest;
import app.web.FacebookExtractor;
import app.web.ScriptManager;
import activitybase.BaseActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public final class BrowserTab extends FrameLayout {

    private Browser browser;
    private CommonWebView webview;
    /**
     * Copy of the global ad-block setting, taken at construction and refreshed only in reloadPage.
     * The request filter and the injected script both read this copy.
     */
    protected boolean adBlockEnabled = true;
    /**
     * Random UUID string, so Browser can find, show and remove this tab by id.
     */
    private String tabId;
    private ProgressBar progressBar;
    private TextView titleView, tabCountView;
    /**
     * Swapped by onProgressChanged: the left (reload) action shows once loading is complete, and
     * the right (stop) action shows while it is in progress.
     */
    private View leftActionView, rightActionView;
    private ImageView iconView;

    /**
     * In a layout preview the constructor returns right after super, leaving every field null.
     */
    public BrowserTab(Browser browser) {
        super(browser.getContext());
        if (isInEditMode()) return;
        this.browser = browser;
        this.tabId = UUID.randomUUID().toString();
        adBlockEnabled = Setting.isAdBlockEnabled();

        ViewBuilder builder = new ViewBuilder(getContext(), LayoutIds.browserTab);
        addView(builder.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar = builder.findView(ViewIds.progressBar, ProgressBar.class);
        webview = builder.findView(ViewIds.webView, CommonWebView.class);
        titleView = builder.findView(ViewIds.title, TextView.class);
        tabCountView = builder.findView(ViewIds.tabCount, TextView.class);
        leftActionView = builder.findViewById(ViewIds.leftAction);
        rightActionView = builder.findViewById(ViewIds.rightAction);
        iconView = builder.findView(ViewIds.icon, ImageView.class);

        // Multiple windows are enabled so that page requests for a new window reach createWindow.
        // The fullscreen container comes from the owning Browser, and desktop mode is read live
        // from the global setting.
        WebViewSettings setting = new WebViewSettings() {
            @Override
            public boolean supportMultipleWindows() {
                return true;
            }

            @Override
            public ViewGroup getFullscreenContainer() {
                return browser.getFullscreenContainer();
            }

            @Override
            public boolean isDesktopMode() {
                // 全局PC模式
                return Setting.isDesktopMode();
            }
        };

        WebViewCallback webViewCallback = new WebViewCallback(webview) {

            @Override
            public boolean shouldBlockUrl(String requestUrl) {
                // Uses this tab's copy of the setting, so a toggle takes effect in this tab only
                // after reloadPage.
                if (adBlockEnabled == false) return false;
                return AdBlocker.isBlocked(requestUrl);
            }

            @Override
            public boolean allowOpenTab(String sourceUrl) {
                if (StringUtils.isEmpty(sourceUrl)) return true;
                Uri uri = Uri.parse(sourceUrl);
                String host = uri.getHost();
                if (SiteSetting.canBlockOpenTab(host)) {
                    Toast.makeText(getContext(), "block open tab", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }

            @Override
            public WebView createWindow() {
                BrowserTab browserTab = browser.addTab(false);
                return browserTab.getWebview();
            }

            @Override
            public void onDownloadStart(String url, String contentDisposition, String mimeType, long contentLength) {
                try {
                    Uri uri = Uri.parse(url);
                    String path = uri.getPath();
                    if (path.endsWith(".m3u8") || path.endsWith(".mpd") || path.endsWith(".mp4")
                            || "video/mp4".equals(mimeType) || "application/x-mpegurl".equals(mimeType)) {
                        DownloadInfo info = new DownloadInfo(BrowserTab.this.webview.getUrl(), url);
                        DownloadFragment.startDownload((BaseActivity) getContext(), info);
                    } else {
                        DialogUtils.showTextDialog((Activity) getContext(), "doesn't allow to download files. Please use Tincat Browser instead.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReceivedTitle(String title) {
                titleView.setText(title);
            }

            @Override
            public void onGoBack() {
                goBackOrClose();
            }

            @Override
            public void onCloseWindow() {
                browser.removeTab(tabId);
            }

            // Records the page in history and reinjects the script before asking it whether the
            // page has video.
            @Override
            public void onPageFinished(String url) {
                History.addHistory(webview.getTitle(), webview.getUrl());
                injectScript();
                webview.evaluateJavascript("window.velvino.hasVideo()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        // evaluateJavascript passes the result back JSON-encoded, so a boolean
                        // true arrives as the string "true". Any other value stops here, as does a
                        // tab whose webview was destroyed.
                        if (!"true".equals(result)) return;
                        if (BrowserTab.this.webview != null) {
                            // 检测到视频后自动提取视频
                            JSONObject json = new JSONObject();
                            json.put("url", BrowserTab.this.webview.getUrl());
                            RequestParams params = new RequestParams();
                            params.showDialog = false;
                            // Runs in the background after every load without a progress dialog;
                            // the returned script is run and its media result is passed to the
                            // icon animation.
                            ApiRequest.post((Activity) getContext(), "https://api.service.example/tincat/core/extract/v1"
                                    , json, params, new ResponseCallback() {
                                        @Override
                                        public void onSuccess(JSONObject json, int code) {
                                            if (BrowserTab.this.webview != null) {
                                                BrowserTab.this.webview.runScript(json.getString("script"), (media) -> {
                                                    playIconAnimation(media);
                                                });
                                            }
                                        }

                                        private void playIconAnimation(JSONObject json) {
                                            // The shake plays only when the media result lists at
                                            // least one video.
                                            if (json.getJSONArray("video").isEmpty()) return;
                                            if (iconView == null) return;
                                            // 设置抖动动画
                                            TranslateAnimation animation = new TranslateAnimation(0, 16, 0, 16);
                                            animation.setInterpolator(new CycleInterpolator(6));
                                            animation.setDuration(800);
                                            iconView.startAnimation(animation);
                                        }
                                    });
                        }
                    }
                });
            }

            @Override
            public void onLinkLongPress(DomInfo domInfo) {
                // Links without an href are ignored. The three choices are added in the order that
                // handleDomAction's indices 0, 1 and 2 expect.
                if (StringUtils.isEmpty(domInfo.aHref)) return;
                List<String> array = new LinkedList<>();
                array.add(getContext().getString(StringIds.openTab));
                array.add(getContext().getString(StringIds.openTabInBackground));
                array.add(getContext().getString(StringIds.copyLink));
                DialogUtils.showSingleChoice((Activity) getContext(), null,
                        array.toArray(new String[array.size()]), (index) -> {
                            handleDomAction(browser, domInfo, index);
                        });
            }

            @Override
            public void onPageStarted(String url) {
                // The script is injected both when a page starts and when it finishes.
                injectScript();
            }

            @Override
            public void onProgressChanged(int newProgress) {
                // Below 100 the progress bar is shown and updated; at 100 it hides and the reload
                // action takes the stop action's place.
                if (newProgress < 100) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(VISIBLE);
                    leftActionView.setVisibility(GONE);
                    rightActionView.setVisibility(VISIBLE);
                } else {
                    progressBar.setVisibility(GONE);
                    leftActionView.setVisibility(VISIBLE);
                    rightActionView.setVisibility(GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
                // The request monitor is reset on each navigation before the default handling
                // decides the load.
                BrowserTab.this.webview.getRequestMonitor().reset(); // 监听页面
                return super.shouldOverrideUrlLoading(request);
            }

            private void handleDomAction(Browser browser, DomInfo domInfo, Integer index) {
                // Index 0 opens the link in a new current tab, 1 opens it in a tab that stays in
                // the background, and 2 copies it; other values do nothing.
                switch (index) {
                    case 0:
                        browser.addTab(false).loadUrl(domInfo.aHref);
                        break;
                    case 1:
                        BrowserTab newTab = browser.addTab(true);
                        newTab.loadUrl(domInfo.aHref);
                        Toast.makeText(getContext(), "open tab in background", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        NetUtils.copyToClipboard(getContext(), domInfo.aHref);
                        Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

        };
        // The webview is initialised only after both the settings and the callback exist, because
        // it takes both together.
        webview.init(setting, webViewCallback);

        // 浏览器地址栏单击
        titleView.setOnClickListener(this::onAddressClick);
        leftActionView.setOnClickListener(this::reloadOnClick);
        rightActionView.setOnClickListener(this::stopLoadingOnClick);
        ((View) tabCountView.getParent()).setOnClickListener(v -> showTabsOnClick(browser, v));
        builder.findViewById(ViewIds.bookmarkButton).setOnClickListener(this::saveBookmark);
        builder.findViewById(ViewIds.closeTabsButton).setOnClickListener(v -> hideTabsOnClick(browser, v));
        iconView.setOnClickListener(this::extractVideos);
        builder.findViewById(ViewIds.moreButton).setOnClickListener(this::showMoreMenu);
    }

    private void injectScript() {
        // The script depends on adBlockEnabled, so reloadPage, which refreshes that flag, changes
        // what the next injection sends. The evaluation result is ignored.
        String script = ScriptManager.getVelvinoScript(getContext(), webview, adBlockEnabled);
        webview.evaluateJavascript(script, null);
    }

    // Prefixes "http://" when the input is not already an http(s) URL
    private void loadUrlOrSearch(String url) {
        if (!StringUtils.isHttpUrl(url)) {
            url = "http://" + url;
        }
        webview.loadUrl(url);
    }

    private void onAddressClick(View v) {
        AddressDialog.show((BaseActivity) getContext(), webview.getUrl(), (url) -> {
            loadUrlOrSearch(url);
        });
    }

    // 设置-打开PC模式
    private void toggleDesktopMode() {
        // The setting is global, and every tab's settings read it live. This tab resumes and
        // reloads so the change shows at once.
        Setting.setDesktopMode(!Setting.isDesktopMode());
        resume();
        reloadPage();
    }

    // 设置-打开AdBlocker
    private void toggleAdBlock(BaseActivity context) {
        // Flips the global setting. reloadPage then copies the new value into this tab, while
        // other tabs keep their old copy until they reload.
        Setting.setAdBlockEnabled(!Setting.isAdBlockEnabled());
        reloadPage();
        Toast.makeText(context, Setting.isAdBlockEnabled() ? "turn on adblock" : "turn off adblock", Toast.LENGTH_SHORT).show();
    }

    private void loadHistoryUrl(String historyUrl) {
        loadUrl(historyUrl);
    }

    private void showHistory(BaseActivity context) {
        HistoryActivity.pickHistoryUrl(context, (url) -> {
            loadHistoryUrl(url);
        });
    }

    private void copyUrl(BaseActivity context) {
        String url = getUrl();
        if (StringUtils.isEmpty(url)) return;
        NetUtils.copyToClipboard(context, url);
        Toast.makeText(context, "copy success", Toast.LENGTH_SHORT).show();
    }

    private void shareSite(BaseActivity context) {
        // With a page open, the page URL is shared under "Share Site"; on a blank tab the store
        // URL from ScriptManager is shared under "Share".
        String title = "Share";
        String url = getUrl();
        if (!StringUtils.isEmpty(url)) {
            title = "Share Site";
        } else {
            url = ScriptManager.getPlayStoreUrl(context);
        }
        NetUtils.shareText(context, title, url);
    }

    private void openSiteSettings(BaseActivity context) {
        // Site settings are keyed by host, the same key allowOpenTab checks. Nothing opens when
        // the tab has no URL.
        String url = getUrl();
        if (StringUtils.isEmpty(url)) return;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        SiteSettingActivity.openSiteSetting(context, host);
    }

    private static void openSettings(BaseActivity context) {
        SettingsActivity.openSettings(context);
    }

    private void showMoreMenu(View v) {
        // The desktop-mode and ad-block labels are chosen from the current settings, so each item
        // names the action it will perform.
        BaseActivity context = (BaseActivity) getContext();
        DialogUtils.PopupMenuBuilder menuBuilder = DialogUtils.createPopupMenu(context, v);
        menuBuilder.addItem(context.getString(StringIds.search), () -> showSearchDialog(context));
        String desktopMode = context.getString(StringIds.desktopMode);
        if (Setting.isDesktopMode()) desktopMode = context.getString(StringIds.mobileMode);
        menuBuilder.addItem(desktopMode, () -> toggleDesktopMode());
        String enableAdBlock = context.getString(StringIds.enableAdBlock);
        if (Setting.isAdBlockEnabled())
            enableAdBlock = context.getString(StringIds.disableAdBlock);
        menuBuilder.addItem(enableAdBlock, () -> toggleAdBlock(context));
        menuBuilder.addItem(context.getString(StringIds.history), () -> showHistory(context));
        menuBuilder.addItem(context.getString(StringIds.copyLink), () -> copyUrl(context));
        menuBuilder.addItem(context.getString(StringIds.share), () -> shareSite(context));
        menuBuilder.addItem(context.getString(StringIds.siteSettings), () -> openSiteSettings(context));
        menuBuilder.addItem(context.getString(StringIds.settings), () -> openSettings(context));
        menuBuilder.show();
    }

    private void reloadOnClick(View v) {
        reloadPage();
    }

    private void stopLoadingOnClick(View v) {
        webview.stopLoading();
    }

    private static void showTabsOnClick(Browser browser, View v) {
        browser.showTabOverview();
    }

    private void saveBookmark(View v) {
        // Nothing is saved unless both title and URL are non-empty.
        String title = webview.getTitle();
        String url = webview.getUrl();
        if (StringUtils.isEmpty(title)) return;
        if (StringUtils.isEmpty(url)) return;
        Bookmark.addBookmark(title, url);
        Toast.makeText(getContext(), "save to bookmark", Toast.LENGTH_SHORT).show();
    }

    private static void hideTabsOnClick(Browser browser, View v) {
        browser.hideAllTabs();
    }

    private void extractVideos(View v) {
        // The extraction is requested only when the tab still has a webview and a non-empty URL,
        // and uses the signed request rather than the plain post used after page loads.
        if (webview != null && !StringUtils.isEmpty(webview.getUrl())) {
            // The page URL is captured at click time. handleFacebook tests this value, while
            // openMediaList reads the webview's URL again; a tab closed by then opens no list.
            final String pageUrl = webview.getUrl();

            JSONObject json = new JSONObject();
            json.put("url", pageUrl);

            ApiRequest.postSigned((Activity) getContext(), "https://api.service.example/tincat/core/extract/v1", json,
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject json, int code) {
                            if (webview != null) {
                                webview.runScript(json.getString("script"), (media) -> {
                                    handleFacebook(pageUrl, media);
                                });
                            }
                        }

                        private void handleFacebook(String url, JSONObject json) {
                            // Pages on Facebook first run a separate extractor whose result is
                            // merged in handleExtracted. Any other page opens the media list
                            // directly, provided the tab still has a webview.
                            if (url.contains(".facebook.com")) {
                                FacebookExtractor extractor = new FacebookExtractor((Activity) getContext(), url);
                                extractor.extractVideo((video) -> {
                                    handleExtracted(json, video);
                                });
                            } else if (webview != null) {
                                MediaListActivity.openMediaList(getContext(), webview.getUrl(), json);
                            }
                        }

                        private void handleExtracted(JSONObject json, String video) {
                            // A non-empty extracted video is inserted at position 0 of the "video"
                            // array, marked precise and HD, so it heads the media list. An empty
                            // result passes the media JSON on unchanged.
                            if (!StringUtils.isEmpty(video)) {
                                JSONObject videoJson = new JSONObject();
                                videoJson.put("url", video);
                                videoJson.put("preciseVideo", true);
                                videoJson.put("quality", "HD");
                                json.getJSONArray("video").add(0, videoJson);
                            }
                            if (webview != null) MediaListActivity.openMediaList(getContext(), webview.getUrl(), json);
                        }
                    });
        }
    }

    private void loadSearchResult(String searchUrl) {
        loadUrl(searchUrl);
    }

    private void showSearchDialog(BaseActivity context) {
        SearchDialog.show(context, (text) -> {
            loadSearchResult(text);
        });
    }

    protected void destroy() {
        // The webview is destroyed and set to null, so later callbacks and the null-checked
        // methods skip this tab. The tab view is then handed to ViewRemover for removal from the
        // browser.
        setVisibility(GONE);
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
        ViewRemover.removeViewSafely(browser, this, null);
    }

    /**
     * Loading is stopped before going back. With no back history, the tab asks Browser to remove
     * it, which also picks a new current tab. A destroyed tab does nothing.
     */
    public void goBackOrClose() {
        if (webview != null) {
            if (webview.canGoBack()) {
                webview.stopLoading();
                webview.goBack();
            } else {
                browser.removeTab(tabId);
            }
        }
    }

    /**
     * Hiding also pauses the webview, so background tabs are paused while show resumes the visible
     * one.
     */
    protected void hide() {
        setVisibility(GONE);
        pause();
    }

    public void loadUrl(String url) {
        // Empty URLs are ignored. There is no null check on the webview, so this and pause and
        // resume are meant for a tab that has not been destroyed.
        if (StringUtils.isEmpty(url)) return;
        webview.loadUrl(url);
    }

    public void pause() {
        webview.onPause();
    }

    public void resume() {
        webview.onResume();
    }

    public void reloadPage() {
        // The ad-block copy is refreshed before reloading, so the reloaded page uses the current
        // global setting in both the request filter and the injected script.
        if (webview != null) {
            adBlockEnabled = Setting.isAdBlockEnabled();
            webview.stopLoading();
            webview.reload();
        }
    }

    protected void show() {
        setVisibility(VISIBLE);
        resume();
    }

    public String getTabId() {
        return tabId;
    }

    public String getTitle() {
        // Falls back to "blank" when there is no webview or the page title is empty; the tab
        // overview shows this value.
        if (webview != null) {
            String title = webview.getTitle();
            if (!StringUtils.isEmpty(title)) {
                return title;
            }
        }
        return "blank";
    }

    public String getUrl() {
        // Returns null once the tab has been destroyed; copyUrl, shareSite and openSiteSettings
        // each check for a null or empty URL.
        if (webview != null) {
            return webview.getUrl();
        }
        return null;
    }

    public CommonWebView getWebview() {
        return webview;
    }

    protected void setTabCount(int tabCount) {
        // Called by Browser with its tab count whenever this tab becomes current or a background
        // tab is added.
        tabCountView.setText("" + tabCount);
    }


}
