package com.valretro.common.proxy;

import android.os.Bundle;

import activitybase.BaseActivity;

/**
 * The one real activity behind every proxy page: it creates the page named in its intent and
 * hands it its onCreate. Results go through this activity (setResult, pushResultCallback).
 */
public class ProxyHostActivity extends BaseActivity {

    private ProxyActivity page;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (isFinishing()) {
            return;
        }
        try {
            page = (ProxyActivity) Class.forName(getIntent().getStringExtra(ProxyIntents.EXTRA_PAGE))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no proxy page in " + getIntent(), e);
        }
        page.host = this;
        page.onCreate(bundle);
    }
}
