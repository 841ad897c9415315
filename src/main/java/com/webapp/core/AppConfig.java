package com.webapp.core;

import com.valretro.common.util.KeyValueUtil;

/**
 * Where webapps are fetched from: the setting PACKAGE_JSON_KEY holds the address of the server's
 * package.json, and each webapp is the zip beside it. CACHE_DISABLED_KEY makes every start fetch
 * the webapp again.
 */
public final class AppConfig {
    public static final String PACKAGE_JSON_KEY = "Webapp_Package_Json";
    public static final String CACHE_DISABLED_KEY = "Webapp_Cache_Disabled";
    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    public boolean isCacheDisabled() {
        return KeyValueUtil.getBoolean(CACHE_DISABLED_KEY, false);
    }

    public String getPackageJsonUrl() {
        return KeyValueUtil.getString(PACKAGE_JSON_KEY, "");
    }
}
