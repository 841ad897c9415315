package com.velvino.component;

/**
 * The base of this package's home screen: the common library's BaseActivity.
 */
public abstract class BaseActivity extends com.valretro.common.activity.BaseActivity {
}
