package app.web;

import com.valretro.common.proxy.ProxyActivity;

/**
 * ProxyActivity under the name the app/album pages use.
 */
public abstract class BaseProxyActivity extends ProxyActivity {
}
