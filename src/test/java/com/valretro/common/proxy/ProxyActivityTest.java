/*
 * Checks the proxy page plumbing between ProxyHostActivity and its pages under Robolectric. The
 * first test registers a ResultContract with pushResultCallback and launches the started intent as
 * a new host showing BlankPage. It then taps OK so the page returns its own intent and feeds that
 * result back to the caller, where parseResult and onResult turn it into "true:picked". The second
 * test shows that an onClick name in a page's layout reaches the page, since LogActivity's first
 * view copies the task log to the clipboard.
 */
package com.valretro.common.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.velvino.R;

import activitybase.ResultContract;

import taskui.LogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    @Test
    public void pageResultReachesCallerThroughPushResultCallback() {
        ProxyHostActivity caller = BlankPage.start();
        List<Object> results = new ArrayList<>();
        caller.pushResultCallback(new ResultContract<String>() {
            @Override
            public Intent createIntent(Context context) {
                // The extra travels inside the page's intent and comes back because BlankPage
                // returns getIntent() as its result.
                return ProxyIntents.create(context, BlankPage.class).putExtra("v", "picked");
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("v");
            }

            @Override
            public void onResult(boolean success, String value) {
                results.add(success + ":" + value);
            }
        });
        // pushResultCallback has already started the intent for a result, and the shadow records
        // it so the test can launch it itself.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ProxyHostActivity page = Robolectric.buildActivity(ProxyHostActivity.class, started.intent).setup().get();
        page.findViewById(R.id.btn_ok).performClick();
        assertTrue(page.isFinishing());

        ShadowActivity shadowPage = shadowOf(page);
        assertEquals(Activity.RESULT_OK, shadowPage.getResultCode());
        // Hands the page's result code and intent back to the caller, matched to the request it
        // started with.
        shadowOf(caller).receiveResult(started.intent, shadowPage.getResultCode(), shadowPage.getResultIntent());
        // Idled so any posted delivery of the callback runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true:picked"), results);
    }

    @Test
    public void layoutOnClickNamesCallThePage() throws Exception {
        // Started for its side effect of marking the application launched.
        BlankPage.start();
        File dir = Files.createTempDirectory("task").toFile();
        Files.write(new File(dir, "log").toPath(), "line 1".getBytes());
        Intent intent = ProxyActivity.createIntent(RuntimeEnvironment.getApplication(), LogActivity.class)
                .putExtra("downloadDir", dir + "/");
        ProxyHostActivity host = Robolectric.buildActivity(ProxyHostActivity.class, intent).setup().get();
        // The page layout's root is the first child of the content frame, and its first child
        // carries the onClick name under test.
        ViewGroup root = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        ClipboardManager cm = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("line 1", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
