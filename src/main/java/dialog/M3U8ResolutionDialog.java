/*
 * Lists the variant streams of a master playlist by their summaries. On a pick it passes the
 * callback a new M3U8ResolutionInfo that carries only that variant's url.
 */
package dialog;

import com.valretro.download.m3u8.ExtXStreamInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import activitybase.BaseActivity;

import app.util.DialogUtils;

import java.util.List;
import java.util.function.Consumer;

/**
 * Picks a variant of a master playlist and hands back its M3U8ResolutionInfo.
 */
public final class M3U8ResolutionDialog {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void show(BaseActivity activity, M3U8 m3u8, Consumer callback) {
        // The names are built in list order, so the index the dialog returns maps straight back to
        // a variant.
        List<ExtXStreamInf> variants = m3u8.EXT_X_STREAM_INF_LIST;
        String[] names = new String[variants.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = variants.get(i).getSummaryInfo();
        }
        DialogUtils.showSingleChoice(activity, "Select Resolution", names, index -> {
            M3U8ResolutionInfo info = new M3U8ResolutionInfo();
            info.videoUrl = variants.get(index).url;
            callback.accept(info);
        });
    }
}
