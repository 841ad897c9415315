package com.valretro.common.proxy;

import android.content.Context;
import android.content.Intent;

public final class ProxyIntents {

    static final String EXTRA_PAGE = "proxy.page";

    /**
     * An intent that opens the page class in the proxy host activity.
     */
    public static Intent create(Context context, Class<?> pageClass) {
        Intent intent = new Intent(context, ProxyHostActivity.class);
        intent.putExtra(EXTRA_PAGE, pageClass.getName());
        return intent;
    }
}
