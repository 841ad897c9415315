/*
 * Searches and downloads subtitles over OpenSubtitles XML-RPC, running each network job off the
 * calling thread through BackgroundTaskDialog. search and download each hand a Callable to run.
 * run turns a thrown exception into the background result, then either shows its message as a
 * toast or casts the value back to T for the consumer. Downloads reuse one zip path and one folder
 * in the cache directory.
 */
package subtitle;

import android.app.Activity;
import android.widget.Toast;

import com.github.wtekiela.opensub4j.api.OpenSubtitlesClient;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesClientImpl;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.valretro.common.util.KeyValueUtil;

import app.util.BackgroundTaskDialog;
import app.util.ZipUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * OpenSubtitles search and download. The XML-RPC server address is the setting
 * "OpenSubtitles_Url". Failures show a toast and the consumer is not called.
 */
public class SubtitleApi {
    public static final String SERVER_URL_KEY = "OpenSubtitles_Url";
    /**
     * Used when the setting has no value.
     */
    private static final String DEFAULT_SERVER_URL = "https://api.opensubtitles.org/xml-rpc";

    /**
     * Language names whose first three letters, lower-cased, are their OpenSubtitles language id.
     */
    public static List<String> getLanguages() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList("English", "Chinese", "Spanish", "French", "German", "Italian", "Portuguese",
                "Russian", "Korean", "Arabic", "Dutch", "Polish", "Turkish", "Swedish", "Danish", "Finnish",
                "Hungarian", "Czech", "Hebrew", "Indonesian", "Thai", "Vietnamese");
    }

    public static void search(Activity activity, boolean showDialog, String keyword, String langCode, Consumer<List<SubtitleInfo>> consumer) {
        run(activity, showDialog, "searching subtitles...", () -> {
            OpenSubtitlesClient client = new OpenSubtitlesClientImpl(new URL(KeyValueUtil.getString(SERVER_URL_KEY, DEFAULT_SERVER_URL)));
            // Logs in with empty credentials, passing the package name as the user agent argument.
            client.login("", "", "en", activity.getPackageName());
            List<SubtitleInfo> result = client.searchSubtitles(langCode, keyword, null, null);
            // An empty result is turned into an error, so the toast appears and the consumer never
            // gets an empty list.
            if (result.isEmpty()) throw new IOException("no subtitle found");
            return result;
        }, consumer);
    }

    /**
     * Fetches the zip at the link and unpacks it; the consumer gets the subtitle file inside.
     */
    public static void download(Activity activity, boolean showDialog, String zipDownloadLink, Consumer<File> consumer) {
        run(activity, showDialog, "downloading subtitle...", () -> {
            File zip = new File(activity.getCacheDir(), "subtitle.zip");
            File dir = new File(activity.getCacheDir(), "subtitles");
            // The folder is cleared first, so files from an earlier download cannot be returned
            // below.
            FileUtils.deleteDirectory(dir);
            dir.mkdirs();
            // Connect and read timeouts are 30000 ms each, and any earlier zip is overwritten.
            FileUtils.copyURLToFile(new URL(zipDownloadLink), zip, 30000, 30000);
            ZipUtils.unzip(zip.getPath(), dir.getCanonicalPath());
            // Only regular files directly in the folder count. With several files, the first in
            // listFiles order, which is unspecified, is used.
            File[] files = dir.listFiles(File::isFile);
            if (files == null || files.length == 0) throw new IOException("no subtitle in archive");
            return files[0];
        }, consumer);
    }

    @SuppressWarnings("unchecked")
    private static <T> void run(Activity activity, boolean showDialog, String title, Callable<T> task, Consumer<T> consumer) {
        BackgroundTaskDialog.DialogConfig config = new BackgroundTaskDialog.DialogConfig();
        config.showDialog = showDialog;
        config.title = title;
        BackgroundTaskDialog.runInBackground(activity, config, new BackgroundTaskDialog.TaskCallback() {
            @Override
            public Object doInBackground(BackgroundTaskDialog.TaskRunner taskRunner) {
                try {
                    return task.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception is returned rather than thrown, so onPostExecute can tell
                    // failure from success by its type.
                    return e;
                }
            }

            @Override
            public void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    Toast.makeText(activity, "subtitle error: " + ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cast holds because the result came from task.call() for the same T.
                consumer.accept((T) result);
            }
        });
    }
}
