package app.album;

import com.valretro.player.PlayListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the play list that VideoPlayerActivity.startPlayer takes from one sniffed video.
 */
public final class PlayerSettingFactory {

    public static List<PlayListItem> create(PlayListItem item) {
        List<PlayListItem> itemList = new ArrayList<>();
        itemList.add(item);
        return itemList;
    }
}
