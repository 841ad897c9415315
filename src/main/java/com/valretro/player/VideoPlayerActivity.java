/*
 * Hosts a VideoPlayerView and feeds it either a single video or a playlist. Callers use
 * startPlayer, which normalizes each item and packs the list, start index and settings into the
 * intent. loadFromIntent reads them back on create and on each new intent, or takes a bare URI
 * from the intent data or shared text. Lifecycle callbacks pause, stop and release the view, and
 * playback keeps going in picture-in-picture.
 */
package com.valretro.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import activitybase.BaseActivity;
import activitybase.BaseApplication;

import player.Layouts;
import player.ViewIds;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class VideoPlayerActivity extends BaseActivity {

    private VideoPlayerView playerView;

    /**
     * Normalizes an item in place: a path starting with "/" becomes a file URI, and headers is
     * never left null. An http(s) item without a Referer gets one built from the page URL, or from
     * the video URL when no page URL is set.
     */
    private static void prepareItem(PlayListItem item) {
        if (item.videoUri.startsWith("/")) {
            item.videoUri = "file://" + item.videoUri;
        }

        if (item.headers == null) {
            item.headers = new HashMap<>();
        }

        // 自动生成referer
        if (item.videoUri.startsWith("http") && StringUtils.isEmpty(item.headers.get("Referer"))) {
            String refererUrl = item.pageUrl;

            if (StringUtils.isEmpty(refererUrl)) {
                refererUrl = item.videoUri;
            }

            try {
                Uri uri = Uri.parse(refererUrl);
                int port = uri.getPort();
                String portStr = "";
                if (port > 0) {
                    portStr = ":" + port;
                }
                String referer = uri.getScheme() + "://" + uri.getHost() + portStr + "/";
                item.headers.put("Referer", referer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * prepareItem changes the items in place before the list is serialized, so the caller's own
     * objects get the added headers too.
     */
    public static void startPlayer(Context context, List<PlayListItem> itemList, int fromIndex, VideoPlayerSetting setting) {
        itemList.forEach(item -> {
            prepareItem(item);
        });

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("playList", JSON.toJSONString(itemList));
        intent.putExtra("playListIndex", fromIndex);
        intent.putExtra("setting", setting);
        context.startActivity(intent);
    }

    /**
     * 从intent data或playList 加载视频
     */
    private void loadFromIntent(Intent intent) {
        int fromIndex = 0;
        List<PlayListItem> playList = new LinkedList<>();
        VideoPlayerSetting setting = VideoPlayerSetting.getDefault();

        // 尝试读取 intent data
        Uri videoUri = intent.getData();
        if (videoUri == null) {
            try {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!StringUtils.isEmpty(url)) {
                    videoUri = Uri.parse(url);
                }
            } catch (Exception e) {
                Toast.makeText(this, "error video url", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        // A URI from the data or shared text takes priority over any playlist extra, and this mode
        // keeps the default setting and index 0.
        if (videoUri != null) {
            // 1.单视频模式
            PlayListItem item = new PlayListItem();
            item.videoUri = videoUri.toString();
            playList.add(item);

        } else {
            // 2.播放列表模式
            String playListData = intent.getStringExtra("playList");
            if (!StringUtils.isEmpty(playListData)) {
                fromIndex = intent.getIntExtra("playListIndex", 0);
                // Without a playList extra the list stays empty and fromIndex stays 0.
                playList = JSON.parseArray(playListData, PlayListItem.class);
            }

            // 读取播放设置
            setting = (VideoPlayerSetting) intent.getSerializableExtra("setting");
            if (setting == null) {
                setting = VideoPlayerSetting.getDefault();
            }
        }

        // 加载列表
        playerView.loadPlayList(playList, fromIndex, setting);
        // 加载内挂字幕
        playerView.searchAutoSubtitle();
    }


    @Override
    public void onBackPressed() {
        if (playerView.handleBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseApplication.from(this).markLaunched();
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityVideoPlayer);
        playerView = findViewById(ViewIds.videoPlayerView);
        loadFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the view to null here makes onNewIntent skip loading into a released view.
        if (playerView != null) {
            playerView.releasePlayer();
            playerView = null;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (playerView != null) {
            loadFromIntent(intent);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // In picture-in-picture the activity is paused while its window is still shown, so
        // playback goes on.
        if (!isInPictureInPictureMode()) {
            playerView.pausePlayback();
        }
    }



    @Override
    protected void onStop() {
        super.onStop();
        // If it stops while in picture-in-picture, the activity finishes instead of only stopping
        // playback.
        if (!isInPictureInPictureMode()) {
            playerView.stopPlayback();
        } else {
            finish();
        }
    }


}
