/*
 * Re-exports R view ids under identical names for the browser, tab, bookmark and download screens.
 * R ids are shared across layouts, so a constant such as closeButton or title names the same id in
 * every layout that declares it. findViewById then returns the matching view under the root it is
 * called on.
 */
package resource;

import com.velvino.R;

/**
 * View ids, under the names the code uses.
 */
public final class ViewIds {
    public static final int permissionLayout = R.id.permissionLayout;
    public static final int contentLayout = R.id.contentLayout;
    public static final int gridView = R.id.gridView;
    public static final int tabList = R.id.tabList;
    public static final int closeButton = R.id.closeButton;
    public static final int closeAllButton = R.id.closeAllButton;
    public static final int progressBar = R.id.progressBar;
    public static final int webView = R.id.webView;
    public static final int title = R.id.title;
    public static final int tabCount = R.id.tabCount;
    public static final int leftAction = R.id.leftAction;
    public static final int rightAction = R.id.rightAction;
    public static final int icon = R.id.icon;
    public static final int bookmarkButton = R.id.bookmarkButton;
    public static final int closeTabsButton = R.id.closeTabsButton;
    public static final int moreButton = R.id.moreButton;
    public static final int proView = R.id.proView;
    public static final int searchEngineIcon = R.id.searchEngineIcon;
    public static final int noticeText = R.id.noticeText;
    public static final int tabCountText = R.id.tabCountText;
    public static final int browser = R.id.browser;
    public static final int browserContainer = R.id.browserContainer;
    public static final int bookmarkList = R.id.bookmarkList;
    public static final int more = R.id.more;
    public static final int freeSpaceText = R.id.freeSpaceText;
    public static final int taskListView = R.id.taskListView;
    public static final int emptyView = R.id.emptyView;
    /**
     * The ad-prefixed ids are the icon, title, subtitle and button views of one promotional
     * layout, held together in adLayout.
     */
    public static final int adLayout = R.id.adLayout;
    public static final int adIcon = R.id.adIcon;
    public static final int adTitle = R.id.adTitle;
    public static final int adSubtitle = R.id.adSubtitle;
    public static final int adButton = R.id.adButton;
}
