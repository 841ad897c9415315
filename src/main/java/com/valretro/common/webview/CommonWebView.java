package com.valretro.common.webview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;

/**
 * The app's WebView. It registers JsBridge, records every request in its RequestMonitor, and hands
 * page, window, download and long-press events to the WebViewCallback given to init.
 */
public class CommonWebView extends WebView {

    /** The name under which pages reach JsBridge (window.JsBridge). */
    public static final String BRIDGE_NAME = "JsBridge";

    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /** Shown while a script extracts media; JsBridge closes it when the result arrives. */
    public Dialog mediaExtractDialog;
    /** Receives the media JsBridge.onMediaExtract collects, once. */
    public Consumer<JSONObject> mediaExtractCallback;

    private final RequestMonitor requestMonitor = new RequestMonitor();
    private WebViewSettings settings;
    private WebViewCallback callback;
    /** The page whose requests are being recorded; requests arrive off the UI thread. */
    private volatile String pageUrl;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public CommonWebView(Context context) {
        super(context);
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void init(WebViewSettings settings, WebViewCallback callback) {
        this.settings = settings;
        this.callback = callback;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setSupportMultipleWindows(settings.supportMultipleWindows());
        getSettings().setJavaScriptCanOpenWindowsAutomatically(settings.supportMultipleWindows());
        applySettings();
        addJavascriptInterface(new JsBridge(this), BRIDGE_NAME);
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                callback.onDownloadStart(url, contentDisposition, mimeType, contentLength));
        setOnLongClickListener(v -> onLongPress());
    }

    /**
     * init under the webapp's name: its provider holds fullscreen video.
     */
    public void setup(ViewContainerProvider provider, WebViewCallback callback) {
        init(new WebViewSettings() {
            @Override
            public ViewGroup getFullscreenContainer() {
                return provider.getViewContainer();
            }
        }, callback);
    }

    /**
     * Runs a script that reports the page's media through JsBridge.onMediaExtract; the result goes
     * to callback.
     */
    public void runScript(String script, Consumer<JSONObject> callback) {
        this.mediaExtractCallback = callback;
        evaluateJavascript(script, null);
    }

    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    /** The page whose requests are being recorded; safe to read off the UI thread. */
    public String getPageUrl() {
        return pageUrl;
    }

    public WebViewCallback getCallback() {
        return callback;
    }

    @Override
    public void loadUrl(String url) {
        applySettings();
        pageUrl = url;
        super.loadUrl(url);
    }

    @Override
    public void reload() {
        applySettings();
        super.reload();
    }

    /**
     * The desktop mode is asked again before each load, so a change shows on the next one.
     */
    private void applySettings() {
        if (settings == null) return;
        boolean desktop = settings.isDesktopMode();
        getSettings().setUserAgentString(desktop ? DESKTOP_USER_AGENT : null);
        getSettings().setUseWideViewPort(desktop);
        getSettings().setLoadWithOverviewMode(desktop);
    }

    private boolean onLongPress() {
        HitTestResult result = getHitTestResult();
        if (result == null || result.getType() != HitTestResult.SRC_ANCHOR_TYPE) return false;
        DomInfo info = new DomInfo();
        info.aHref = result.getExtra();
        callback.onLinkLongPress(info);
        return true;
    }

    private final class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return callback.shouldOverrideUrlLoading(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageUrl = url;
            callback.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            callback.onPageFinished(url);
        }

        /**
         * A blocked request is recorded apart and answered with nothing; every other one is
         * recorded under its page.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            callback.onResourceRequest(request);
            if (callback.shouldBlockUrl(request.getUrl().toString())) {
                requestMonitor.recordRequest(request);
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            // A main-frame request is the next page itself, before onPageStarted tells it.
            if (request.isForMainFrame()) pageUrl = request.getUrl().toString();
            requestMonitor.recordPageRequest(pageUrl, request);
            return callback.shouldInterceptRequest(request);
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            callback.onProgressChanged(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            callback.onReceivedTitle(title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            callback.onFaviconReceived(icon);
        }

        /**
         * The opener's URL decides whether the window may open; the callback's new WebView hosts it.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (!callback.allowOpenTab(view.getUrl())) return false;
            WebView window = callback.createWindow();
            if (window == null) return false;
            ((WebViewTransport) resultMsg.obj).setWebView(window);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            callback.onCloseWindow();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback viewCallback) {
            ViewGroup container = settings.getFullscreenContainer();
            if (container == null) {
                viewCallback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = viewCallback;
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setVisibility(VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            if (customView == null) return;
            ViewGroup container = settings.getFullscreenContainer();
            container.removeView(customView);
            container.setVisibility(GONE);
            customView = null;
            customViewCallback.onCustomViewHidden();
        }
    }
}
