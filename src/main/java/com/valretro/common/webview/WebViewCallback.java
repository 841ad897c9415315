package com.valretro.common.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView 事件回调
 */
public abstract class WebViewCallback {

    private CommonWebView webView;

    public WebViewCallback(CommonWebView webView) {
        this.webView = webView;
    }

    /**
     * 是否拦截页面加载请求。默认不拦截。
     */
    public boolean shouldInterceptUrl(String url) {
        return false;
    }

    /**
     * 是否继续加载指定 URL。默认继续。
     */
    public boolean shouldLoadUrl(String url) {
        return true;
    }

    /**
     * 启动下载
     * @param url String
     * @param contentDisposition String
     * @param mimeType String
     * @param contentLength long
     */
    public void onDownloadStart(String url, String contentDisposition, String mimeType, long contentLength) {
    }

    /**
     * 返回键事件回调
     */
    public abstract void onGoBack();

    /**
     * 文档信息回调
     * @param info 文档信息
     */
    public void onDomInfo(DomInfo info) {}

    /**
     * 新 WebView 的跳转请求
     * @param request 请求对象
     */
    public boolean onNavigationRequest(WebResourceRequest request) {
        onOpenUrl(request);
        return false;
    }

    /**
     * 网页应用打开链接。默认不处理。
     */
    public void onOpenUrl(WebResourceRequest request) {}

    /**
     * 网页应用请求退出（PlusNativeBridge.quit）。默认不处理。
     */
    public void onExit() {}

    /**
     * 创建新的 WebView，其跳转请求交给 onNavigationRequest 处理后销毁该 WebView
     */
    public WebView createWebView() {
        WebView newWebView = new WebView(this.webView.getContext());
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                newWebView.destroy();

                onNavigationRequest(request);
                return true;
            }
        };
        newWebView.setWebViewClient(webViewClient);

        return newWebView;
    }

    /**
     * 请求回调
     */
    public void onResourceRequest(WebResourceRequest request) {}

    /**
     * 页面开始加载
     * @param url 当前 URL
     */
    public void onPageStarted(String url) {}

    /**
     * 页面加载完成
     * @param url 当前 URL
     */
    public void onPageFinished(String url) {}

    /**
     * 浏览进度变化事件回调
     * @param percent int 百分比（0到100）
     */
    public void onProgressChanged(int percent) {}

    /**
     * 收到网站 favicon
     * @param bitmap Bitmap
     */
    public void onFaviconReceived(Bitmap bitmap) {}

    /**
     * 收到网站页面标题
     * @param title String
     */
    public void onTitleReceived(String title) {}

    /**
     * 关闭浏览器
     */
    public void onClose() {}

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }

    /**
     * 是否拦截该请求（不加载）。默认同 shouldInterceptUrl。
     */
    public boolean shouldBlockUrl(String url) {
        return shouldInterceptUrl(url);
    }

    /**
     * 来源页面 sourceUrl 是否可以打开新窗口。默认可以。
     */
    public boolean allowOpenTab(String sourceUrl) {
        return true;
    }

    /**
     * 页面打开新窗口时，返回承载它的 WebView。默认同 createWebView。
     */
    public WebView createWindow() {
        return createWebView();
    }

    public void onReceivedTitle(String title) {
        onTitleReceived(title);
    }

    /**
     * 页面关闭窗口。默认同 onClose。
     */
    public void onCloseWindow() {
        onClose();
    }

    /**
     * 长按链接。默认同 onDomInfo。
     */
    public void onLinkLongPress(DomInfo info) {
        onDomInfo(info);
    }

    /**
     * 返回 true 时不在本页加载该请求。默认按 shouldLoadUrl。
     */
    public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        return !shouldLoadUrl(request.getUrl().toString());
    }
}
