package resource;

import com.velvino.R;

public final class ViewIds {
    public static final int permissionLayout = R.id.permissionLayout;
    public static final int contentLayout = R.id.contentLayout;
    public static final int gridView = R.id.gridView;
}
