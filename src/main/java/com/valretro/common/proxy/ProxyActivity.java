/*
 * Page objects that borrow a host BaseActivity. The host supplies context, intent, finishing and
 * the content view. setLayout builds the layout through ViewBuilder and binds its click handlers
 * to this page. Every find method reads from that ViewBuilder, so setLayout or setContentView must
 * run before any of them.
 */
package com.valretro.common.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import activitybase.BaseActivity;
import layout.ViewBuilder;

/**
 * A page shown by ProxyHostActivity. It is no Activity itself: it reaches its host through
 * getActivity, and the onClick names of its layout call its own methods.
 */
public abstract class ProxyActivity {

    /**
     * Never assigned in this class. Each accessor uses it directly, so it must be set before
     * onCreate or setLayout.
     */
    BaseActivity host;
    protected ViewBuilder viewFinder;

    public static Intent createIntent(Context context, Class<?> pageClass) {
        return ProxyIntents.create(context, pageClass);
    }

    public static Intent buildIntent(Context context, Class<?> pageClass) {
        return ProxyIntents.create(context, pageClass);
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    public void setLayout(int layoutRes) {
        viewFinder = new ViewBuilder(host, layoutRes);
        // Handlers are bound before the root becomes the host's content view.
        viewFinder.bindClickHandlers(this);
        host.setContentView(viewFinder.getRoot());
    }

    public void setContentView(int layoutRes) {
        setLayout(layoutRes);
    }

    public <E> E findView(int id, Class<E> type) {
        return viewFinder.findView(id, type);
    }

    public View findViewById(int id) {
        return viewFinder.findView(id);
    }

    public View findOptionalView(int id) {
        return viewFinder.findView(id);
    }

    public View getView(int id) {
        return viewFinder.findView(id);
    }

    public BaseActivity getActivity() {
        return host;
    }

    public BaseActivity getHostActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public Intent getIntent() {
        return host.getIntent();
    }

    public void finish() {
        host.finish();
    }
}
