/*
 * Shows a WebViewDialog on a plain AppCompatActivity, loads a page, and feeds the chrome client a
 * title and full progress. It then checks that the title view shows the title and the progress bar
 * is gone. Tapping close must dismiss the dialog and clear its web view.
 */
package com.valretro.common.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import resourceids.IdRes;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {

    @Test
    public void showsPageWithItsTitleAndClosesOnClose() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebViewDialog dialog = new WebViewDialog(activity);
        dialog.show();
        CommonWebView web = dialog.getWebView();
        web.loadUrl("https://example.com/help");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Help");
        // Progress 100 is the value after which the progress bar is expected to be gone.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());
        assertEquals("Help", ((TextView) shown.findViewById(IdRes.title)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(IdRes.progressBar).getVisibility());

        shown.findViewById(IdRes.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // After closing, getWebView returns null, so a held reference is the only way left to
        // reach the old view.
        assertNull(dialog.getWebView());
    }
}
