package com.valretro.common.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velvino.R;

import activitybase.ResultContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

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
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        ProxyHostActivity page = Robolectric.buildActivity(ProxyHostActivity.class, started.intent).setup().get();
        page.findViewById(R.id.btn_ok).performClick();
        assertTrue(page.isFinishing());

        ShadowActivity shadowPage = shadowOf(page);
        assertEquals(Activity.RESULT_OK, shadowPage.getResultCode());
        shadowOf(caller).receiveResult(started.intent, shadowPage.getResultCode(), shadowPage.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true:picked"), results);
    }
}
