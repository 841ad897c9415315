package app.web;

import android.app.Activity;

import app.util.ActivityUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Finds the video of a Facebook page in its HTML: the HD source if there is one, else the SD one.
 */
public final class FacebookExtractor {

    private static final Pattern VIDEO_PATTERN = Pattern.compile(
            "\"(?:hd_src|playable_url_quality_hd|sd_src|playable_url)\"\\s*:\\s*\"([^\"]+)\"");

    private final Activity activity;
    private final String pageUrl;

    public FacebookExtractor(Activity activity, String pageUrl) {
        this.activity = activity;
        this.pageUrl = pageUrl;
    }

    /**
     * Calls back on the UI thread with the video URL, or null when the page names none.
     */
    public void extractVideo(Consumer<String> callback) {
        new Thread(() -> {
            String video = null;
            try {
                video = findVideo(download(pageUrl));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String result = video;
            ActivityUtils.runOnUiThread(activity, () -> callback.accept(result));
        }).start();
    }

    private static String findVideo(String html) {
        String found = null;
        Matcher matcher = VIDEO_PATTERN.matcher(html);
        while (matcher.find()) {
            // The first HD source wins; without one, the first source found.
            String url = matcher.group(1).replace("\\/", "/").replace("\\u0025", "%").replace("\\u0026", "&");
            if (matcher.group().contains("hd")) return url;
            if (found == null) found = url;
        }
        return found;
    }

    private static String download(String pageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
