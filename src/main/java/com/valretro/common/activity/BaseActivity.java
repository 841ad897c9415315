/*
 * Marks the app as launched whenever one of these activities is created after ActivityConfig.init
 * has run.
 */
package com.valretro.common.activity;

import android.os.Bundle;
import android.view.View;

import activitybase.BaseApplication;

/**
 * The common library's name for activitybase.BaseActivity.
 */
public abstract class BaseActivity extends activitybase.BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        // This runs before super.onCreate.
        if (ActivityConfig.initialized) BaseApplication.from(this).markLaunched();
        super.onCreate(bundle);
    }

    public View getView(int id) {
        return findViewById(id);
    }
}
