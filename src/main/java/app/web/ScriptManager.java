package app.web;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;
import com.velvino.R;

import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The remote config and the scripts it names. A key missing from the config the server last sent
 * (saveConfig) is read from the default config shipped with the app (res/raw/default_config.json).
 */
public final class ScriptManager {
    private static final String CONFIG_KEY = "Remote_Config";
    private static JSONObject defaultConfig;
    private static String velvinoScript;

    public static void saveConfig(String config) {
        KeyValueUtil.put(CONFIG_KEY, config);
    }

    private static Object get(Context context, String key) {
        try {
            JSONObject saved = JSON.parseObject(KeyValueUtil.getString(CONFIG_KEY, null));
            if (saved != null && saved.containsKey(key)) {
                return saved.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getDefaultConfig(context).get(key);
    }

    private static synchronized JSONObject getDefaultConfig(Context context) {
        if (defaultConfig == null) {
            defaultConfig = JSON.parseObject(readRaw(context, R.raw.default_config));
        }
        return defaultConfig;
    }

    private static String readRaw(Context context, int id) {
        try (InputStream in = context.getResources().openRawResource(id)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Never null: a missing key gives an empty object.
     */
    public static JSONObject getJsonObject(Context context, String key) {
        Object value = get(context, key);
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    /**
     * Never null: a missing key gives an empty array.
     */
    public static JSONArray getJsonArray(Context context, String key) {
        Object value = get(context, key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    private static String getString(Context context, String key) {
        Object value = get(context, key);
        return value == null ? null : value.toString();
    }

    public static String getManualUrl(Context context) {
        return getString(context, "manualUrl");
    }

    public static String getShareText(Context context) {
        return getString(context, "shareText");
    }

    public static String getFeedbackEmail(Context context) {
        return getString(context, "feedbackEmail");
    }

    /**
     * Where reports about the media a page offers go.
     */
    public static String getEmail(Context context) {
        return getString(context, "email");
    }

    public static String getAnnouncement(Context context) {
        return getString(context, "announcement");
    }

    public static String getPlayStoreUrl(Context context) {
        return getString(context, "playStoreUrl");
    }

    public static boolean isFlvLiveUrl(Context context, String url) {
        return matchesAny(getJsonArray(context, "flvLiveUrls"), url);
    }

    public static boolean isTsLiveUrl(Context context, String url) {
        return matchesAny(getJsonArray(context, "tsLiveUrls"), url);
    }

    /**
     * The rules are regular expressions found anywhere in the URL.
     */
    private static boolean matchesAny(JSONArray rules, String url) {
        for (int i = 0; i < rules.size(); i++) {
            if (Pattern.compile(rules.getString(i)).matcher(url).find()) {
                return true;
            }
        }
        return false;
    }

    private static File scriptFile(Context context, String url) {
        return new File(context.getFilesDir(), "scripts/" + StringUtils.md5(url));
    }

    /**
     * Fetches the script at url in the background and keeps it; onUpdated (may be null) then gets
     * its text on the main thread. A failed fetch keeps the copy from before.
     */
    public static void updateScript(Context context, String url, Consumer<String> onUpdated) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                String text;
                try (InputStream in = conn.getInputStream()) {
                    text = IOUtils.toString(in, StandardCharsets.UTF_8);
                } finally {
                    conn.disconnect();
                }
                FileUtils.writeStringToFile(scriptFile(app, url), text, StandardCharsets.UTF_8);
                if (onUpdated != null) {
                    new Handler(Looper.getMainLooper()).post(() -> onUpdated.accept(text));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The kept text of the script the config's "script" entry names (e.g. "adblockRule"), or null
     * before it was fetched. The ad block rules are lines: "##selector" hides matching elements on
     * every site, "host##selector" on that host only; other lines are for AdBlocker.
     */
    public static String getScript(Context context, String name) {
        String url = getJsonObject(context, "script").getString(name);
        if (url == null) {
            return null;
        }
        File file = scriptFile(context, url);
        try {
            return file.isFile() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The page script (res/raw/velvino.js) that defines window.velvino.hasVideo(); with ad block on
     * it also hides the elements the ad block rules name for the page's host.
     */
    public static String getVelvinoScript(Context context, WebView webview, boolean adBlock) {
        synchronized (ScriptManager.class) {
            if (velvinoScript == null) {
                velvinoScript = readRaw(context, R.raw.velvino);
            }
        }
        String rules = adBlock ? getScript(context, "adblockRule") : null;
        if (rules == null) {
            return velvinoScript;
        }
        String host = webview.getUrl() == null ? null : Uri.parse(webview.getUrl()).getHost();
        List<String> selectors = new ArrayList<>();
        for (String line : rules.split("\n")) {
            int i = line.indexOf("##");
            if (i < 0) {
                continue;
            }
            String site = line.substring(0, i).trim();
            if (site.isEmpty() || (host != null && (host.equals(site) || host.endsWith("." + site)))) {
                selectors.add(line.substring(i + 2).trim());
            }
        }
        return velvinoScript + "\nwindow.velvino.hide(" + JSON.toJSONString(selectors) + ");";
    }
}
