/*
 * Builds a centered dialog that holds a CommonWebView, a title, a progress bar and a close button,
 * with the web area sized to half the host activity's window height. The web view's callbacks
 * drive the dialog: progress shows and hides the bar, received titles fill the header, and a page
 * close request dismisses the dialog. Dismissal by any route destroys the web view and sets the
 * field to null.
 */
package com.valretro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DialogUtils;
import resourceids.IdRes;
import resourceids.LayoutRes;

/**
 * 内嵌浏览器对话框
 */
public final class WebViewDialog {

    private Dialog dialog;
    private CommonWebView webView;
    private ProgressBar progressBar;
    private TextView titleView;

    public WebViewDialog(Context context) {
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity)context;
        this.dialog = DialogUtils.createCenterDialog(activity, LayoutRes.webViewDialog);

        View rootView = this.dialog.getWindow().getDecorView().getRootView();

        this.progressBar = rootView.findViewById(IdRes.progressBar);
        this.webView = rootView.findViewById(IdRes.webView);
        this.titleView = rootView.findViewById(IdRes.title);

        RelativeLayout body = rootView.findViewById(IdRes.body);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams )body.getLayoutParams();
        // Uses the decor height at construction time, so 1920 px gives a 960 px body. A decor view
        // that has not been laid out yet reports 0.
        lp.height = (int)(activity.getWindow().getDecorView().getHeight() * 0.5f);
        body.setLayoutParams(lp);

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // After dismissal getWebView returns null.
                if (null != webView) {
                    webView.destroy();
                    webView = null;
                }
            }
        });

        // 绑定退出按钮点击事件
        rootView.findViewById(IdRes.close).setOnClickListener(view -> this.onCloseClicked(view));

        this.bindWebViewCallbacks();
    }

    /**
     * 绑定浏览器事件回调
     */
    private void bindWebViewCallbacks() {
        WebViewCallback webViewCallback = new WebViewCallback(this.webView) {

            @Override
            public void onGoBack() {
                // Back from page script moves through the web view's history instead of closing
                // the dialog.
                WebViewDialog.this.webView.goBack();
            }

            @Override
            public void onPageFinished(String url) {
                WebViewDialog.this.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(int newProgress) {
                WebViewDialog.this.progressBar.setProgress(newProgress);
                // The bar is hidden at 100 and shown again below it, for example when a new
                // navigation starts at 10.
                WebViewDialog.this.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTitleReceived(String title) {
                WebViewDialog.this.titleView.setText(title);
            }

            @Override
            public void onClose() {
                DialogUtils.dismissDialog(WebViewDialog.this.dialog);
            }
        };
        // This must run after findViewById has assigned webView, because the callback is built
        // around that instance.
        this.webView.init(new WebViewConfig(), webViewCallback);
    }

    /**
     * 退出按钮点击
     */
    private void onCloseClicked(View view) {
        DialogUtils.dismissDialog(this.dialog);
    }

    public CommonWebView getWebView() {
        return this.webView;
    }

    /**
     * 显示浏览器
     */
    public void show() {
        DialogUtils.showDialog(this.dialog);
    }
}
