/*
 * Gathers flat lists of video and audio representations across the period's adaptation sets. It
 * then chains up to two single-choice dialogs, which fill one shared MPDResolutionInfo with the
 * ids that were picked. The audio dialog opens after the video pick, or right away when there is
 * no video.
 */
package dialog;

import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.Mpd;
import com.valretro.download.mpd.Representation;

import activitybase.BaseActivity;

import app.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Picks the video representation, then the audio one when there is any, and hands back the ids.
 */
public final class MPDResolutionDialog {

    public static void show(BaseActivity activity, Mpd mpd, Consumer<MPDResolutionInfo> callback) {
        List<Representation> videos = representations(mpd, AdaptationSet.ContentType_Video);
        List<Representation> audios = representations(mpd, AdaptationSet.ContentType_Audio);
        MPDResolutionInfo info = new MPDResolutionInfo();
        // Preset so that a result with no audio choice carries "" rather than null.
        info.audioRepresentationId = "";
        // Traced cases: with video and audio both present, both ids come back; with no audio, the
        // video id comes back with audio ""; with no video, only the audio dialog is shown; with
        // neither present, the callback is never called.
        pick(activity, "Select Video", videos, video -> {
            info.videoRepresentationId = video;
            pick(activity, "Select Audio", audios, audio -> {
                info.audioRepresentationId = audio;
                callback.accept(info);
            }, () -> callback.accept(info));
        }, () -> pick(activity, "Select Audio", audios, audio -> {
            info.audioRepresentationId = audio;
            callback.accept(info);
        }, () -> {}));
    }

    // 没有可选项时直接走 none
    private static void pick(BaseActivity activity, String title, List<Representation> list,
                             Consumer<String> picked, Runnable none) {
        // An empty list skips its dialog and runs none at once, so the chain moves on without
        // input from the user.
        if (list.isEmpty()) {
            none.run();
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getSummaryInfo();
        }
        DialogUtils.showSingleChoice(activity, title, names, index -> picked.accept(list.get(index).id));
    }

    /**
     * Keeps the order of the adaptation sets and, within each set, the order of its
     * representations; the dialog entries follow that order.
     */
    private static List<Representation> representations(Mpd mpd, String contentType) {
        List<Representation> list = new ArrayList<>();
        for (AdaptationSet set : mpd.period.adaptationSetList) {
            if (contentType.equals(set.contentType)) {
                list.addAll(set.representationList);
            }
        }
        return list;
    }
}
