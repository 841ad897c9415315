package com.webapp.activity;

import shell.app.Drawable;
import shell.app.Id;
import shell.app.Layout;
import shell.app.bridge.PlusNativeBridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.BaseActivity;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.ThreadUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.UrlUtil;
import com.valretro.common.webview.CommonWebView;
import com.valretro.common.webview.ViewContainerProvider;
import com.valretro.common.webview.WebViewCallback;
import com.valretro.thindownload.DownloadRequest;
import com.webapp.core.AppConfig;
import com.webapp.core.WebappInfo;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WebappActivity extends BaseActivity {
    private static final String TAG = WebappActivity.class.getName();

    private LinearLayout rootLayout;
    private TextView titleView;
    private CommonWebView webView;
    private FrameLayout customViewContainer;

    private View loadingView;
    private TextView progressText;

    private String webappUrl;//webapp url, format: webapp://name/index.html
    // Built from webappUrl in initViews; its archive path is used by both the download and
    // loadLocalPage.
    private WebappInfo webappInfo;
    // The first onResume follows onCreate directly and is skipped, so the page's resume event is
    // sent only when the activity returns after a pause.
    private boolean firstResume = true;

    // Shows the loading overlay and asks WebappInfo to fetch and unpack the archive. On success
    // the overlay is hidden and the unpacked page is loaded; on failure a toast is shown.
    private void startDownload() {
        loadingView.setVisibility(View.VISIBLE);
        webappInfo.download(this, new DownloadUtil.Callback() {
            @Override
            public void onFailure(int code, String error) {
                Log.d(TAG, "\u4e0b\u8f7d\u5931\u8d25");
                Toast.makeText(WebappActivity.this, "load webapp fail", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(DownloadRequest request) {
                Log.d(TAG, "\u4e0b\u8f7d\u5b8c\u6210");
                loadingView.setVisibility(View.GONE);
                loadLocalPage();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long downloadedBytes, long totalBytes, final int progress) {
                // Views may only be changed on the UI thread, so the text update is posted there;
                // a progress of 42 shows as "42%".
                ThreadUtil.runOnUiThread(WebappActivity.this, new ThreadUtil.UiTask() {
                    @Override
                    public void run() {
                        progressText.setText(progress + "%");
                    }
                });
            }
        });
        Log.d(TAG, "\u5f00\u59cb\u4e0b\u8f7dwebapp:" + webappUrl);
    }

    // Binds the views, builds WebappInfo from the intent's webappUrl extra and wires the WebView
    // callbacks. It must run before loadLocalPage or startDownload, which read these fields.
    private void initViews() {
        rootLayout = findView(Id.root, LinearLayout.class);
        titleView = findView(Id.title, TextView.class);
        webView = findView(Id.web_view, CommonWebView.class);
        customViewContainer = findView(Id.custom_view_container, FrameLayout.class);

        //loading
        loadingView = getView(Id.loading);
        progressText = findView(Id.progress, TextView.class);

        //init data
        Intent intent = getIntent();
        webappUrl = intent.getStringExtra("webappUrl");
        webappInfo = WebappInfo.fromWebappUrl(this, webappUrl);

        //init webview
        ViewContainerProvider viewContainerProvider = new ViewContainerProvider() {
            @Override
            public ViewGroup getViewContainer() {
                return customViewContainer;
            }
        };
        webView.setup(viewContainerProvider, new WebViewCallback(webView) {
            @Override
            public void onExit() {
                WebappActivity.this.finish();
            }

            @Override
            public void onClose() {
                WebappActivity.this.finish();
            }

            @Override
            public void onGoBack() {
                // Back steps through WebView history first and closes the activity only when no
                // history is left.
                if (webView.canGoBack()) webView.goBack();
                else WebappActivity.this.finish();
            }

            @Override
            public void onOpenUrl(android.webkit.WebResourceRequest request) {
                // Every requested URL opens outside this page: another web app starts a new
                // WebappActivity, a local file URL is turned back into a webapp URL, and anything
                // else goes to UrlUtil.
                String url = request.getUrl().toString();
                if (url.startsWith("webapp://")) {
                    startWebapp(WebappActivity.this, url, false);
                } else if (url.startsWith("file://")) {
                    Uri uri = Uri.parse(url);
                    List<String> pathList = uri.getPathSegments();
                    String name = pathList.get(pathList.size() - 2);
                    String html = pathList.get(pathList.size() - 1);
                    String query = uri.getQuery();
                    String webappUrl = "webapp://" + name + "/" + html;
                    if (!StringUtil.isEmpty(query)) {
                        webappUrl += "?" + query;
                    }
                    startWebapp(WebappActivity.this, webappUrl, false);
                } else {
                    UrlUtil.openUrl(WebappActivity.this, url);
                }
            }

            // 页面在本窗口打开的链接同样交给 onOpenUrl
            @Override
            public boolean shouldOverrideUrlLoading(WebResourceRequest request) {
                // Returning true stops this WebView from navigating, so the current page stays and
                // the target opens through onOpenUrl; subframe loads return false and proceed in
                // place.
                if (!request.isForMainFrame()) return false;
                onOpenUrl(request);
                return true;
            }
        });
        // Exposes the bridge to page scripts under the name PlusNative.
        webView.addJavascriptInterface(new PlusNativeBridge(webView), "PlusNative");
    }

    // Starts a WebappActivity only when the URL has the webapp scheme; otherwise a toast is the
    // only result. When newTask is true, the intent's flags are replaced with
    // FLAG_ACTIVITY_NEW_TASK.
    public static void startWebapp(Activity activity, String url, boolean newTask) {
        WebappInfo info = WebappInfo.fromWebappUrl(activity, url);
        if (info != null) {
            Intent intent = new Intent(activity, WebappActivity.class);
            intent.putExtra("webappUrl", url);
            if (newTask) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "webapp not found", Toast.LENGTH_SHORT).show();
        }
    }

    // Finds the page named by the URL's last path segment inside the unpacked app directory. It
    // closes the activity if that file is missing, sets the title bar from the HTML, then loads
    // the file.
    private void loadLocalPage() {
        // onDestroy nulls webView, so a download that completes after the activity is destroyed
        // ends here and just finishes.
        if (webView == null) {
            finish();
            return;
        }
        File webappFile = webappInfo.getAppFile(this);
        File webappDir = webappFile.getParentFile();

        Uri uri = Uri.parse(webappUrl);
        String path = uri.getLastPathSegment();
        String realPath = webappDir.getAbsolutePath() + "/" + path;
        File file = new File(realPath);
        if (!file.exists()) {
            this.finish();
            return;
        }

        //计算title和actionbar底线
        boolean h5ActionbarBottomLine = true;
        try {
            String title = "";
            String html = FileUtils.readFileToString(file, "utf-8");
            // DOTALL lets the head match span several lines; the title is then searched only
            // within that head.
            Pattern headPattern = Pattern.compile("<head>.+</head>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher headMatcher = headPattern.matcher(html);
            if (headMatcher.find()) {
                String head = headMatcher.group();

                Pattern titlePattern = Pattern.compile("<title>(.+)</title>", Pattern.CASE_INSENSITIVE);
                Matcher titleMatcher = titlePattern.matcher(head);
                if (titleMatcher.find()) {
                    title = titleMatcher.group(1);
                }

                // Each meta tag written as name="..." content="..." with a self-closing slash is
                // checked. Only h5-actionbar-bottomline is acted on, and any value other than
                // exactly true turns the line off.
                Pattern metaPattern = Pattern.compile("<meta +name=\"(.+)\" +content=\"(.+)\" */>", Pattern.CASE_INSENSITIVE);
                Matcher metaMatcher = metaPattern.matcher(html);

                while (metaMatcher.find()) {
                    String key = metaMatcher.group(1);
                    String value = metaMatcher.group(2);

                    switch (key) {
                        case "h5-actionbar-bottomline":
                            h5ActionbarBottomLine = "true".equals(value);
                            break;
                    }
                }
            }
            // Without the bottom line, the root layout's background is replaced with the
            // actionbar_no_bottomline drawable.
            if (!h5ActionbarBottomLine) {
                rootLayout.setBackgroundResource(Drawable.actionbar_no_bottomline);
            }
            // When no title is found, rootLayout is hidden instead of showing an empty title.
            if (StringUtil.isEmpty(title)) {
                rootLayout.setVisibility(View.GONE);
            } else {
                titleView.setText(title);
            }
        } catch (Exception e) {
            // A read failure ends the activity without loading the page.
            e.printStackTrace();
            Toast.makeText(this, "manifest error", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String loadUrl = "file://" + realPath;
        String query = uri.getQuery();
        if (!StringUtil.isEmpty(query)) {
            loadUrl += "?" + query;
        }

        webView.loadUrl(loadUrl);
    }

    // Downloads the app again on request and first drops only the WebView's in-memory cache, since
    // false keeps the disk files. It does nothing when caching is disabled, because onCreate
    // already downloads every time in that mode.
    public void updateWebapp() {
        if (AppConfig.getInstance().isCacheDisabled()) {
            return;
        }
        webView.clearCache(false);
        startDownload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout.activity_webapp);
        initViews();

        //不使用缓存, 直接开启下载
        if (AppConfig.getInstance().isCacheDisabled()) {
            // The WebView cache is per application, so a temporary instance can clear it,
            // including the disk files; the instance is destroyed at once.
            WebView tempWebView = new WebView(this);
            tempWebView.clearCache(true);//清除旧版本的缓存
            tempWebView.destroy();
            startDownload();
            return;
        }

        //打开
        if (webappInfo.getAppFile(this).exists()) {
            loadLocalPage();
            Log.d(TAG, "webapp\u672c\u5730\u5df2\u5b58\u5728, \u76f4\u63a5\u6e32\u67d3");
        } else {
            Log.d(TAG, "webapp\u672c\u5730\u4e0d\u5b58\u5728, \u5f00\u59cb\u4e0b\u8f7d");
            startDownload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Nulling webView lets loadLocalPage and the lifecycle methods see that the activity
            // is gone.
            webView.destroy();
            webView = null;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            return;
        }
        if (webView != null) {
            webView.onResume();
            // Tells the page it has resumed, but only if it defines window.plus; the script's
            // result is ignored.
            webView.evaluateJavascript("if(window.plus){window.plus.event._onResume();}", null);
        }
    }
}
