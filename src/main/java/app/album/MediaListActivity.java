/*
 * Shows the media found on one page and lets the user play, download, open, share or copy each
 * entry. openMediaList writes the sniff result JSON to a fixed cache file and starts this screen
 * with only pageUrl in the Intent; onCreate reads and deletes that file, or takes the text from
 * saved state after recreation, and registers it again for the next save. Entries whose path ends
 * in .ts are dropped and the rest are listed and probed: m3u8 and mpd playlists are downloaded and
 * parsed on new threads, while anything else is tagged MP4 and its size fetched. Fuzzy entries
 * follow under a label without probing, and probe results reach rows only through updateItem.
 */
package app.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyIntents;
import com.valretro.download.api.DownloadInfo;
import com.valretro.download.m3u8.ExtInf;
import com.valretro.download.m3u8.M3U8;
import com.valretro.download.mpd.Mpd;
import com.valretro.juicer.view.JListView;
import com.valretro.player.PlayListItem;
import com.valretro.player.VideoPlayerActivity;

import app.main.ProGate;
import app.resource.ResLayout;
import app.resource.ResViewId;
import app.ui.DownloadFragment;
import app.util.ActivityUtils;
import app.util.ContentQueryUtils;
import app.util.DialogUtils;
import app.util.DownloadSettings;
import app.util.DownloadUtils;
import app.util.FileUtils2;
import app.util.NetUtils;
import app.util.StringUtils;
import app.web.BaseProxyActivity;
import app.web.ScriptManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * 视频列表界面：展示当前页嗅探到的所有视频。
 */
public final class MediaListActivity extends BaseProxyActivity {

    private JListView mediaList;
    // 当前页地址。
    private String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(ResLayout.albumMediaList);
        // pageUrl is carried only into playback, downloads and feedback; it plays no part in
        // finding the data.
        pageUrl = getIntent().getStringExtra("pageUrl");
        String dataText;
        // A screen recreated (e.g. on rotation) takes the data it saved, as the file is gone by then.
        Bundle saved = getActivity().getSavedStateRegistry().consumeRestoredStateForKey("mediaList");
        try {
            File dataFile = new File(getContext().getCacheDir().getAbsolutePath() + "/intent_data.json");
            // Saved state wins over the file; with neither, there is nothing to show and the
            // screen closes before any view is set up.
            if (saved != null) {
                dataText = saved.getString("data");
            } else if (!dataFile.exists()) {
                finish();
                return;
            } else {
                dataText = FileUtils.readFileToString(dataFile, "utf-8");
                // The file is deleted after reading, so its data is consumed once and a later
                // launch without a new openMediaList finds no file.
                dataFile.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The provider saves the raw text as read, .ts entries included, so a recreated screen
        // filters and probes again from the same data.
        getActivity().getSavedStateRegistry().registerSavedStateProvider("mediaList", () -> {
            Bundle state = new Bundle();
            state.putString("data", dataText);
            return state;
        });

        mediaList = viewFinder.findView(ResViewId.list, JListView.class);
        mediaList.setEmptyView(viewFinder.findOptionalView(ResViewId.emptyView));
        mediaList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject object, int position) {
                try {
                    String videoUri = object.getString("url");
                    JSONObject headersObj = object.getJSONObject("headers");
                    Map<String, String> headers = new HashMap<>();
                    // Without a headers object the player gets an empty header map.
                    if (headersObj != null) {
                        for (String key : headersObj.keySet()) {
                            headers.put(key, headersObj.getString(key));
                        }
                    }
                    PlayListItem playListItem = new PlayListItem();
                    playListItem.videoUri = videoUri;
                    playListItem.headers = headers;
                    playListItem.pageUrl = getPageUrl();
                    // The single item is started at index 0; any failure is only printed, leaving
                    // the screen as it is.
                    VideoPlayerActivity.startPlayer(getContext(), PlayerSettingFactory.create(playListItem), 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildClick(View view, JSONObject object, int position) {
                int id = view.getId();
                if (id == ResViewId.download) {
                    // 点击下载：构造 DownloadInfo 并启动下载。
                    String videoUri = object.getString("url");
                    DownloadInfo downloadInfo = new DownloadInfo(getPageUrl(), videoUri);
                    // Every download starts with the fixed name video.mp4, whatever the stream
                    // type.
                    downloadInfo.fileName = "video.mp4";
                    JSONObject headersObj = object.getJSONObject("headers");
                    // Headers are set only when the row has them; otherwise DownloadInfo keeps
                    // what it holds by default.
                    if (headersObj != null) {
                        Map<String, String> headers = new HashMap<>();
                        for (String key : headersObj.keySet()) {
                            headers.put(key, headersObj.getString(key));
                        }
                        downloadInfo.headers = headers;
                    }
                    DownloadFragment.startDownload(getActivity(), downloadInfo);
                } else if (id == ResViewId.more) {
                    // 点击更多：弹出操作菜单（打开、分享、复制）。
                    String videoUri = object.getString("url");
                    DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
                    // All three menu actions run only through ProGate.runIfPro, so open, share and
                    // copy are gated the same way.
                    menu.addItem("Open With", () -> openWithPro(videoUri));
                    menu.addItem("Share", () -> shareWithPro(videoUri));
                    menu.addItem("Copy", () -> copyWithPro(videoUri));
                    menu.show();
                }
            }
        });
        viewFinder.findOptionalView(ResViewId.feedback).setOnClickListener(this::sendFeedback);

        // 从 JSON 数据中取出所有视频，过滤掉 .ts 切片后显示在列表中；
        // 对每个视频尝试探测大小/类型（m3u8、mpd、mp4）。
        JSONObject mediaSniffResult = JSON.parseObject(dataText);
        JSONArray videos = mediaSniffResult.getJSONArray("video");
        JSONArray filteredVideos = new JSONArray();
        for (int i = 0; i < videos.size(); i++) {
            JSONObject video = videos.getJSONObject(i);
            String videoUrl = video.getString("url");
            // Only the URL path is tested, so a query string does not hide a .ts suffix: a path of
            // /seg1.ts followed by ?k=v is still skipped as a segment.
            String path = ContentQueryUtils.parseUri(videoUrl).getPath();
            if (!StringUtils.isEmpty(path) && path.endsWith(".ts")) {
                continue;
            }
            filteredVideos.add(video);
        }
        mediaSniffResult.put("video", filteredVideos);
        for (int i = 0; i < filteredVideos.size(); i++) {
            JSONObject video = filteredVideos.getJSONObject(i);
            // Rows are added without a redraw and each one is probed right after it is added;
            // probe results find their row by url through updateItem.
            mediaList.addItem(video, ResLayout.albumMediaItem, false);
            probeMedia(video);
        }

        // 对疑似视频(fuzzyVideo)单独分组展示。
        JSONArray fuzzyVideos = mediaSniffResult.getJSONArray("fuzzyVideo");
        // Fuzzy entries are listed as they are, under a label row, with no .ts filtering and no
        // probing.
        if (!fuzzyVideos.isEmpty()) {
            JSONObject title = new JSONObject();
            title.put("label", "the following may be videos");
            mediaList.addItem(title, ResLayout.albumMediaLabel, false);
            mediaList.addItems(fuzzyVideos, ResLayout.albumMediaItem, false);
        }
        mediaList.getAdapter().notifyDataSetChanged();
    }

    private static void setMp4Size(Long length, JListView.Item video) {
        video.data.put("hasSize", true);
        video.data.put("size", StringUtils.formatSize(length));
    }

    private void applyMp4Size(String videoUrl, Long length) {
        // A length of zero or less means the size is unknown, so the row is left without a size.
        if (length > 0) {
            updateItem(videoUrl, (m) -> setMp4Size(length, m));
        }
    }

    private static void setM3u8Size(Long length, M3U8 m3u8, JListView.Item video) {
        video.data.put("hasSize", true);
        // The whole stream is estimated as one segment's length times the segment count: a 2 MB
        // segment in a 300-entry list shows about 600 MB.
        video.data.put("size", "≈" + StringUtils.formatSize(length * m3u8.EXT_INF_LIST.size()));
    }

    private static void setM3u8ExtSize(ExtInf middle, M3U8 m3u8, JListView.Item video) {
        video.data.put("hasSize", true);
        // Uses the byte range length written in the playlist itself, so no request for the segment
        // is needed.
        video.data.put("size", "≈" + StringUtils.formatSize(middle.getByteRangeLength() * m3u8.EXT_INF_LIST.size()));
    }

    private static void markAsLive(JListView.Item video) {
        video.data.put("isLive", true);
    }

    private static void markAsPlayList(JListView.Item video) {
        video.data.put("isPlayList", true);
    }

    private void refreshList() {
        mediaList.getAdapter().notifyDataSetChanged();
    }

    private void probeMedia(JSONObject video) {
        try {
            String videoUrl = video.getString("url");
            // The type is chosen by path suffix: .m3u8 and .mpd get their own parsers on new
            // threads, and anything else is tagged MP4 and only its content length is fetched.
            String videoPath = ContentQueryUtils.parseUri(videoUrl).getPath();
            JSONObject headersObj = video.getJSONObject("headers");
            Map<String, String> headers = new HashMap<>();
            if (headersObj != null) {
                for (String key : headersObj.keySet()) {
                    headers.put(key, headersObj.getString(key));
                }
            }
            video.put("hasTagType", true);
            if (videoPath.endsWith(".m3u8")) {
                video.put("tagType", "M3U8");
                new Thread(() -> parseM3u8(videoUrl, headers)).start();
            } else if (videoPath.endsWith(".mpd")) {
                video.put("tagType", "MPD");
                new Thread(() -> parseMpd(videoUrl, headers)).start();
            } else {
                video.put("tagType", "MP4");
                DownloadUtils.fetchContentLength(videoUrl, headers, (length) -> applyMp4Size(videoUrl, length));
            }
            mediaList.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseM3u8(String m3u8Url, Map<String, String> headers) {
        // A random file name keeps parallel probes in the same files directory from overwriting
        // each other's playlist.
        File m3u8File = getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".m3u8");
        try {
            String saveFile = DownloadUtils.downloadFile(m3u8Url, headers, m3u8File.getAbsolutePath(), null);
            String m3u8Content = FileUtils.readFileToString(m3u8File, "utf-8");
            M3U8 m3u8 = M3U8.parse(saveFile, m3u8Content);
            // A master playlist lists variants rather than segments, so it is only marked as a
            // playlist; a live one has no fixed length, so it gets no size either.
            if (m3u8.isMaster()) {
                updateItem(m3u8Url, MediaListActivity::markAsPlayList);
            } else if (m3u8.isLive()) {
                updateItem(m3u8Url, MediaListActivity::markAsLive);
            } else {
                // 用中间切片的大小乘以切片数估算总大小。
                List<ExtInf> extInfList = m3u8.EXT_INF_LIST;
                // The middle segment stands in for all of them: with 7 segments, 7 / 2 picks index
                // 3.
                int halfIndex = extInfList.size() / 2;
                ExtInf middle = extInfList.get(halfIndex);
                if (middle.getByteRangeLength() > 0) {
                    updateItem(m3u8Url, (m) -> setM3u8ExtSize(middle, m3u8, m));
                } else {
                    // Without a byte range, the middle segment's content length is fetched with
                    // the playlist's headers, and the estimate is applied when the length arrives.
                    DownloadUtils.fetchContentLength(middle.url, headers, (length) -> applyM3u8Size(m3u8Url, m3u8, length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The temporary playlist is deleted on every path, success or failure.
            FileUtils2.deleteFile(m3u8File);
        }
    }

    private void applyM3u8Size(String m3u8Url, M3U8 m3u8, Long length) {
        if (length > 0) {
            updateItem(m3u8Url, (m) -> setM3u8Size(length, m3u8, m));
        }
    }

    private void parseMpd(String mpdUrl, Map<String, String> headers) {
        File mpdFile = getActivity().getFileStreamPath(UUID.randomUUID().toString() + ".mpd");
        try {
            String saveFile = DownloadUtils.downloadFile(mpdUrl, headers, mpdFile.getAbsolutePath(), null);
            String mpdContent = FileUtils.readFileToString(mpdFile, "utf-8");
            Mpd mpd = Mpd.parse(saveFile, mpdContent);
            // Every MPD that parses is marked as a playlist; live ones also get the live flag in a
            // second update.
            updateItem(mpdUrl, MediaListActivity::markMpdAsPlayList);
            if (mpd.isLive()) {
                updateItem(mpdUrl, MediaListActivity::markMpdAsLive);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils2.deleteFile(mpdFile);
        }
    }

    private void openWithPro(String videoUri) {
        ProGate.runIfPro(getActivity(), () -> openWith(videoUri));
    }

    private void openWith(String videoUri) {
        NetUtils.openUrl(getActivity(), videoUri);
    }

    private void shareWithPro(String videoUri) {
        ProGate.runIfPro(getActivity(), () -> share(videoUri));
    }

    private void share(String videoUri) {
        NetUtils.shareText(getActivity(), "Share Url", videoUri);
    }

    private void copyWithPro(String videoUri) {
        ProGate.runIfPro(getActivity(), () -> copy(videoUri));
    }

    private void copy(String videoUri) {
        NetUtils.copyToClipboard(getActivity(), videoUri);
        Toast.makeText(getActivity(), "copy success", Toast.LENGTH_SHORT).show();
    }

    private String getPageUrl() {
        return pageUrl;
    }

    private static void markMpdAsPlayList(JListView.Item video) {
        video.data.put("isPlayList", true);
    }

    private static void markMpdAsLive(JListView.Item video) {
        video.data.put("isLive", true);
    }

    private void sendFeedback(View view) {
        // The body leads with the page URL and follows with package, version and CPU details; the
        // recipient comes from ScriptManager.getEmail.
        StringBuilder body = new StringBuilder("I can't extract medias on the page: " + pageUrl + "\n\n\n\n\n");
        body.append("Package: ").append(getContext().getPackageName()).append("\n");
        body.append("VersionCode: ").append("" + DownloadSettings.getVersionCode(getContext())).append("\n");
        body.append("VersionName: ").append(DownloadSettings.getVersionName(getContext())).append("\n");
        body.append("CPU: ").append(NetUtils.getCpuInfo());
        NetUtils.sendEmail(getContext(), ScriptManager.getEmail(getContext()), "Video Download Extract Feedback", body.toString());
    }

    /**
     * 通过 URL 找到对应条目并在主线程更新其显示内容。
     */
    private synchronized void updateItem(String videoUrl, Consumer<JListView.Item> consumer) {
        // Called from probe threads, hence synchronized. Only the first row with a matching url is
        // changed; the change and the refresh are posted to the UI thread.
        if (mediaList == null) return;
        for (JListView.Item item : mediaList.getAdapter().getItems()) {
            String itemUrl = item.data.getString("url");
            // The comparison is made with equals on the given url, so rows without a url, such as
            // the fuzzy-video label row, never match.
            if (videoUrl.equals(itemUrl)) {
                ActivityUtils.runOnUiThread(getActivity(), () -> {
                    consumer.accept(item);
                    refreshList();
                });
                break;
            }
        }
    }

    public static void openMediaList(Context context, String pageUrl, JSONObject mediaSniffResult) {
        // 先把数据写入缓存文件，再通过 Intent 打开列表页。
        try {
            // The fixed name must match the one onCreate reads; an older file is removed first, so
            // a second call made before the list reads the file replaces the earlier data.
            File destination = new File(context.getCacheDir().getAbsolutePath() + "/intent_data.json");
            if (destination.exists()) {
                destination.delete();
            }
            FileUtils.writeStringToFile(destination, mediaSniffResult.toJSONString(), "utf-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        Intent intent = ProxyIntents.create(context, MediaListActivity.class);
        intent.putExtra("pageUrl", pageUrl);
        context.startActivity(intent);
    }
}
