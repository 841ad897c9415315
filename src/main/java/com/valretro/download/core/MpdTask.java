/*
 * Downloads a static DASH manifest. The manifest is fetched on each start, and then the
 * representations are picked. When a kind has more than one, the user is asked. When each kind has
 * at most one, the first is stored in extral so a restart skips the choice. A dynamic manifest
 * hands the task over as type 6. The picked media are given file paths, listed in mpd.json and
 * fetched in parallel by fetch, which skips any file that already holds data. buildMergeData then
 * builds the merged manifest from that index.
 */
package com.valretro.download.core;

import com.alibaba.fastjson.JSON;
import com.valretro.download.component.DownloadService;
import com.valretro.download.mpd.AdaptationSet;
import com.valretro.download.mpd.MPDMergeData;
import com.valretro.download.mpd.MPDResolutionInfo;
import com.valretro.download.mpd.MediaInfo;
import com.valretro.download.mpd.Mpd;

import app.util.DownloadUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Type 5: a static DASH manifest. Several representations wait in status "Resolution" until
 * they are picked; a dynamic manifest becomes a type 6 task. The picked segments are listed in
 * taskDir/mpd.json as LiveStreamDownloader does, fetched in parallel, then merged.
 */
public final class MpdTask extends DownloadTask {

    public MpdTask(DownloadService service, long id) {
        super(service, id);
    }

    @Override
    protected void download() throws Exception {
        // The manifest is parsed against the URL returned by downloadFile.
        File mpdFile = new File(taskDir + "tmp.mpd");
        Mpd mpd = Mpd.parse(DownloadUtils.downloadFile(plan.url, plan.getHeader(), mpdFile.getAbsolutePath(), null),
                FileUtils.readFileToString(mpdFile, "utf-8"));
        mpdFile.delete();
        // 读取方按 plan.url 查找缓存
        mpd.mpdUrl = plan.url;
        Mpd.writeMpdToFile(taskDir, mpd);
        MPDResolutionInfo info = plan.getExtralMPDResolutionInfo();
        if (info == null) {
            List<String> video = representationIds(mpd, AdaptationSet.ContentType_Video);
            List<String> audio = representationIds(mpd, AdaptationSet.ContentType_Audio);
            // A live manifest never waits for a choice: its first ids are taken. For example, two
            // video representations and one audio representation on a static manifest lead to
            // Resolution.
            if (!mpd.isLive() && (video.size() > 1 || audio.size() > 1)) {
                Plan.updateStatus(getPlanId(), "Resolution");
                service.showResolutionNotification(plan);
                service.removeTask(getPlanId(), false);
                return;
            }
            info = new MPDResolutionInfo();
            // An empty list gives a null id for that kind.
            info.videoRepresentationId = video.isEmpty() ? null : video.get(0);
            info.audioRepresentationId = audio.isEmpty() ? null : audio.get(0);
            plan.setExtralMPDResolutionInfo(info);
            // setExtralMPDResolutionInfo only changes the field in memory, so the new extral is
            // also written to the row here.
            Plan.updateExtral(getPlanId(), plan.extral);
        }
        if (mpd.isLive()) {
            Plan.changeType(getPlanId(), plan.url, 6);
            service.removeTask(getPlanId(), true);
            return;
        }
        if (mpd.isEncrypted()) {
            throw new UnsupportedOperationException("not support encrypted mpd now");
        }
        List<MediaInfo> medias = mpd.getMediaList(info.videoRepresentationId, AdaptationSet.ContentType_Video);
        // Video entries come first in mpd.json, then audio.
        medias.addAll(mpd.getMediaList(info.audioRepresentationId, AdaptationSet.ContentType_Audio));
        StringBuilder index = new StringBuilder();
        for (MediaInfo mediaInfo : medias) {
            // The name is derived from the MD5 of the media URL, so the same segment maps to the
            // same file on every restart, and finished files are not fetched again.
            mediaInfo.filePath = taskDir + StringUtils.md5(mediaInfo.getMediaUrl()) + ".m4s";
            index.append(JSON.toJSONString(mediaInfo)).append("\n");
        }
        FileUtils.writeStringToFile(new File(taskDir + "mpd.json"), index.toString(), "utf-8");
        segmentCount = medias.size();
        runInPool(threadNumber(), medias, this::fetch);
        checkStopped();
        onReceived(0, true);
        startMerge(buildMergeData(getPlanId(), taskDir));
    }

    /**
     * Ids come in document order, adaptation set by adaptation set, and only sets whose
     * contentType matches are used.
     */
    private static List<String> representationIds(Mpd mpd, String contentType) {
        List<String> ids = new LinkedList<>();
        for (AdaptationSet adaptationSet : mpd.period.adaptationSetList) {
            if (contentType.equals(adaptationSet.contentType)) {
                adaptationSet.representationList.forEach(r -> ids.add(r.id));
            }
        }
        return ids;
    }

    private void fetch(MediaInfo mediaInfo) throws Exception {
        checkStopped();
        File file = new File(mediaInfo.filePath);
        // A missing or empty file is fetched into a _downloading file and renamed only after the
        // stop check.
        if (!file.exists() || file.length() == 0) {
            File downloading = new File(mediaInfo.filePath + "_downloading");
            DownloadUtils.downloadFile(mediaInfo.getMediaUrl(), plan.getHeader(), downloading.getAbsolutePath(), n -> onReceived(n, false));
            checkStopped();
            downloading.renameTo(file);
        }
        // Called for skipped files too, so progress counts every segment once.
        onSegmentDone();
    }

    /**
     * Writes taskDir/video.mpd, a static manifest of the downloaded segments.
     */
    public static MPDMergeData buildMergeData(long id, String dir) throws IOException {
        return LiveStreamDownloader.buildMergedMpd(id, dir);
    }
}
