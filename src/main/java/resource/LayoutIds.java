package resource;

import com.velvino.R;

public final class LayoutIds {
    public static final int fragmentDownload = R.layout.fragment_download;
}
