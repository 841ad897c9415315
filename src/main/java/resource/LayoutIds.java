package resource;

import com.velvino.R;

public final class LayoutIds {
    public static final int fragmentAlbum = R.layout.fragment_album;
    public static final int itemAlbum = R.layout.item_album;
    public static final int fragmentDownload = R.layout.fragment_download;
}
