package com.valretro.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.valretro.common.proxy.ProxyActivity;

/**
 * A page that shows a web address in a WebView. A path such as "/app-m3u8test.html" is a page
 * shipped with the app (res/raw, where "-" is written "_").
 */
public final class CommonWebActivity extends ProxyActivity {

    static final String LOCAL_PAGES = "file:///android_res/raw/";

    public static void open(Context context, String pathOrUrl) {
        String url = pathOrUrl.startsWith("/") ? LOCAL_PAGES + pathOrUrl.substring(1).replace('-', '_') : pathOrUrl;
        Intent intent = ProxyActivity.createIntent(context, CommonWebActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        getHostActivity().setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
