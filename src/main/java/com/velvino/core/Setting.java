/*
 * Reads and writes user preferences through KeyValueUtil. The chosen language is stored as
 * fastjson JSON under "Language", and the ad-block and desktop-mode flags are stored as booleans
 * that default to false. getLanguageList supplies the fixed set of choices.
 */
package com.velvino.core;

import com.alibaba.fastjson.JSON;
import com.valretro.common.util.KeyValueUtil;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public final class Setting {

    public static Language getLanguage() {
        try {
            // If nothing is stored, or parsing throws or yields null, English ("en") is returned,
            // so callers never get null.
            String json = KeyValueUtil.getString("Language", null);
            Language language = JSON.parseObject(json, Language.class);
            if (language != null) {
                return language;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Language("English", "en");
    }

    /**
     * Builds a new list on each call in this insertion order. Codes are language tags, with "zh"
     * labelled traditional Chinese and "zh-CN" labelled simplified Chinese.
     */
    public static List<Language> getLanguageList() {
        List<Language> lanList = new LinkedList<>();
        lanList.add(new Language("English", "en"));
        lanList.add(new Language("हिंदी", "hi"));
        lanList.add(new Language("português", "pt"));
        lanList.add(new Language("Español", "es"));
        lanList.add(new Language("عربي", "ar"));
        lanList.add(new Language("français", "fr"));
        lanList.add(new Language("Deutsch", "de"));
        lanList.add(new Language("日本語", "ja"));
        lanList.add(new Language("한국인", "ko"));
        lanList.add(new Language("русский язык", "ru"));
        lanList.add(new Language("Tiếng Việt", "vi"));
        lanList.add(new Language("繁體中文", "zh"));
        lanList.add(new Language("简体中文", "zh-CN"));
        return lanList;
    }

    public static boolean isAdBlockEnabled() {
        return KeyValueUtil.getBoolean("AdBlockEnable", false);
    }

    public static boolean isDesktopMode() {
        return KeyValueUtil.getBoolean("DesktopMode", false);
    }

    public static void setAdBlockEnabled(boolean enabled) {
        KeyValueUtil.put("AdBlockEnable", enabled);
    }

    public static void setDesktopMode(boolean desktopMode) {
        KeyValueUtil.put("DesktopMode", desktopMode);
    }

    public static void setLanguage(Language language) {
        String json = JSON.toJSONString(language);
        KeyValueUtil.put("Language", json);
    }

    /**
     * A plain bean with a public no-arg constructor so fastjson can rebuild it from the stored
     * JSON. title holds the label in the language's own script, and lan holds the code.
     */
    public static class Language implements Serializable {
        public String title;
        public String lan;

        public Language() {
        }

        public Language(String title, String lan) {
            this.title = title;
            this.lan = lan;
        }
    }
}
