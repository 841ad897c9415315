package com.valretro.common.util;

import app.util.StringUtils;

/**
 * The common library's name for app.util.StringUtils.
 */
public final class StringUtil {

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }
}
