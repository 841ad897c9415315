/*
 * Splash screen that waits about half a second on a background task, then launches MainActivity
 * with the "OpenUrl" action and the animation flag, and finishes. Text shared to it through
 * EXTRA_TEXT is passed on as the URL; without it the URL is null, and MainActivity opens no tab.
 * Back is ignored while it waits.
 */
package com.velvino.component;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valretro.common.activity.ActivityConfig;
import com.valretro.common.util.AsyncUtil;
import com.valretro.common.util.StringUtil;

public final class WelcomeActivity extends AppCompatActivity {
    private String pendingUrl;

    @Override
    public void onBackPressed() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so it runs before any base activity setup.
        ActivityConfig.init();
        super.onCreate(savedInstanceState);
        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (!StringUtil.isEmpty(sharedText))
            pendingUrl = sharedText;
        AsyncUtil.execute(this, new AsyncUtil.Callback() {
            @Override
            public Object doInBackground(AsyncUtil.Task task) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                // Runs after the delay; a null pendingUrl leaves MainActivity on its home list.
                MainActivity.launch(WelcomeActivity.this, "OpenUrl", pendingUrl, true);
                finish();
            }
        });
    }
}
