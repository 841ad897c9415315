package resource;

import com.velvino.R;

public final class ViewIds {
    public static final int permissionLayout = R.id.permissionLayout;
    public static final int contentLayout = R.id.contentLayout;
    public static final int gridView = R.id.gridView;
    public static final int freeSpaceText = R.id.freeSpaceText;
    public static final int taskListView = R.id.taskListView;
    public static final int emptyView = R.id.emptyView;
    public static final int adLayout = R.id.adLayout;
    public static final int adIcon = R.id.adIcon;
    public static final int adTitle = R.id.adTitle;
    public static final int adSubtitle = R.id.adSubtitle;
    public static final int adButton = R.id.adButton;
}
