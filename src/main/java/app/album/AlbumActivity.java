/*
 * Lists the videos of one album and plays them. start passes the album name as an extra; onCreate
 * shows it as the title and queries the videos with it as the bucket id, and showVideos fills the
 * list when the query calls back. A tap builds a play list from every loaded video and starts the
 * player at the tapped index, so playback can go on through the rest of the album.
 */
package app.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JListView;
import com.valretro.player.PlayListItem;
import com.valretro.player.VideoPlayerActivity;
import com.velvino.R;
import com.velvino.video.VideoDTO;

import activitybase.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import videoquery.VideoQuery;

/**
 * The videos of one album (bucket name, "0" for videos with none); a tap plays the album from
 * that video on.
 */
public class AlbumActivity extends BaseActivity {

    private JListView listView;
    /**
     * Holds the videos in the same order as the list rows, so a row position is also an index
     * here; empty until the query returns.
     */
    private List<VideoDTO> videos = new ArrayList<>();

    public static void start(Activity activity, String albumName) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra("albumName", albumName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        String albumName = getIntent().getStringExtra("albumName");
        findView(R.id.albumTitle, TextView.class).setText(albumName);
        listView = findView(R.id.videoList, JListView.class);
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                play(position);
            }
        });
        VideoQuery.QueryOptions options = new VideoQuery.QueryOptions();
        // The album name is used as the bucket id of the query.
        options.bucketId = albumName;
        VideoQuery.loadVideos(this, options, list -> showVideos(list));
    }

    private void showVideos(List<VideoDTO> list) {
        videos = list;
        listView.getAdapter().clear(false);
        for (VideoDTO video : list) {
            // Each video goes to a JSON string and back to get the JSONObject row that the list
            // binds to.
            listView.addItem(JSON.parseObject(JSON.toJSONString(video)), R.layout.item_album_video, false);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    private void play(int position) {
        List<PlayListItem> items = new ArrayList<>();
        for (VideoDTO video : videos) {
            PlayListItem item = new PlayListItem();
            item.title = video.name;
            item.videoUri = video.uri;
            item.duration = video.duration;
            items.add(item);
        }
        // Tapping the third row passes position 2, so the player starts there with the whole album
        // in its list.
        VideoPlayerActivity.startPlayer(this, items, position, null);
    }
}
