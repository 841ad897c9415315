package shell.app.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.valretro.common.webview.CommonWebView;

import app.util.ActivityUtils;

/**
 * The native side of a webapp's window.plus, registered as "PlusNative".
 */
public final class PlusNativeBridge {
    private final CommonWebView webView;

    public PlusNativeBridge(CommonWebView webView) {
        this.webView = webView;
    }

    /**
     * plus.runtime.quit: leaves the webapp.
     */
    @JavascriptInterface
    public void quit() {
        ActivityUtils.runOnUiThread((Activity) webView.getContext(), () -> webView.getCallback().onExit());
    }
}
