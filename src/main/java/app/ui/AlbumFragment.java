/*
 * Shows the device's videos grouped into albums, or a permission prompt in their place.
 * onCreateView inflates the layout, binds click handlers by name and wires the grid so that a tap
 * opens an album by its name. Each onResume, and each granted request made through auth, re-checks
 * storage read permission. Without it only the permission view shows. With it the video query
 * runs, and showAlbums rebuilds the grid from the result.
 */
package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.view.JGridView;
import com.velvino.video.AlbumDTO;
import com.velvino.video.VideoDTO;

import activitybase.BaseActivity;

import app.album.AlbumActivity;
import resource.LayoutIds;
import resource.ViewIds;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import layout.ViewBuilder;

import videoquery.VideoQuery;

public class AlbumFragment extends Fragment {

    private ViewBuilder viewBuilder;
    private View permissionDeniedView, contentView;
    private JGridView gridView;

    public static AlbumFragment newInstance() {
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * This is a click handler bound by name through ViewBuilder. The grant result goes on to
     * onPermissionResult.
     */
    public void auth(View view) {
        ((BaseActivity)getActivity()).ensurePermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, granted -> {
            onPermissionResult(granted);
        });
    }

    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            Toast.makeText(getContext(), "please allow permission", Toast.LENGTH_SHORT).show();
            return;
        }
        // On a grant the state is re-checked, which shows the content and loads the albums.
        refreshPermissionState();
    }

    public void refreshPermissionState() {
        if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            contentView.setVisibility(View.GONE);
            permissionDeniedView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            permissionDeniedView.setVisibility(View.GONE);
            VideoQuery.loadVideos(getActivity(), new VideoQuery.QueryOptions(), list -> showAlbums(list));
        }
    }

    // Groups the videos by album and shows one grid item per album
    private void showAlbums(List<VideoDTO> list) {
        // The TreeMap keeps albums sorted by name, so the grid order is alphabetical and the same
        // on each reload. The first video met in an album becomes its cover. For example, videos
        // in albums B, A, B give A with 1 video, then B with 2.
        Map<String, AlbumDTO> albumDTOMap = new TreeMap<>();
        for (VideoDTO videoDTO : list) {
            AlbumDTO albumDTO = albumDTOMap.get(videoDTO.album);
            if (albumDTO == null) {
                albumDTO = new AlbumDTO();
                albumDTO.name = videoDTO.album;
                albumDTO.cover = videoDTO.uri;
                albumDTO.videoCount = 1;
                albumDTOMap.put(albumDTO.name, albumDTO);
                continue;
            }
            albumDTO.videoCount++;
        }

        // The adapter is cleared and filled without notifying, then notified once at the end, so
        // the grid redraws a single time.
        gridView.getAdapter().clear(false);
        for (String key : albumDTOMap.keySet()) {
            AlbumDTO albumDTO = albumDTOMap.get(key);
            // Round-tripping through JSON gives the grid item the DTO's name, cover and videoCount
            // as keys; the click listener later reads "name".
            JSONObject item = JSON.parseObject(JSON.toJSONString(albumDTO));
            // A count of 3 gives "3 videos", and a count of 1 gives "1 videos".
            item.put("label", albumDTO.videoCount + " videos");
            gridView.addItem(item, LayoutIds.itemAlbum, false);
        }
        gridView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewBuilder = new ViewBuilder(inflater.getContext(), LayoutIds.fragmentAlbum);
        viewBuilder.bindClickHandlers(this);

        permissionDeniedView = viewBuilder.findView(ViewIds.permissionLayout);
        contentView = viewBuilder.findView(ViewIds.contentLayout);

        gridView = viewBuilder.findTypedView(ViewIds.gridView, JGridView.class);
        gridView.setOnGridClickListener(new JGridView.OnGridClickListener() {
            @Override
            public void onGridClick(View view, JSONObject item, int position) {
                AlbumActivity.start(getActivity(), item.getString("name"));
            }
        });

        return viewBuilder.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checking on each resume picks up permission changes made outside the app and reloads
        // the albums.
        refreshPermissionState();
    }
}
