/*
 * Passes subtitle searches and subtitle zip downloads straight through to SubtitleApi. Each call
 * hands over the same activity, dialog flag and arguments it received. Results arrive only through
 * the given consumer: a list of matches for a search, or a File for a download.
 */
package subtitles;

import android.app.Activity;

import com.github.wtekiela.opensub4j.response.SubtitleInfo;

import subtitle.SubtitleApi;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

/**
 * The player's name for {@link SubtitleApi}.
 */
public class SubtitleDownloader {
    public static void search(Activity activity, boolean showDialog, String keyword, String lang, Consumer<List<SubtitleInfo>> consumer) {
        SubtitleApi.search(activity, showDialog, keyword, lang, consumer);
    }

    public static void download(Activity activity, boolean showDialog, String zipDownloadLink, Consumer<File> consumer) {
        SubtitleApi.download(activity, showDialog, zipDownloadLink, consumer);
    }
}
