/*
 * Maps camel-case names to R layout ids for the album, browser, tab, bookmark and download
 * screens. Each field is its resource name in camel case; for example, fragmentAlbum is
 * fragment_album.
 */
package resource;

import com.velvino.R;

/**
 * Layouts, under the names the code uses.
 */
public final class LayoutIds {
    public static final int fragmentAlbum = R.layout.fragment_album;
    public static final int itemAlbum = R.layout.item_album;
    public static final int browserTab = R.layout.browser_tab;
    public static final int tabOverview = R.layout.tab_overview;
    public static final int tabItem = R.layout.tab_item;
    public static final int fragmentBrowser = R.layout.fragment_browser;
    public static final int itemSite = R.layout.item_site;
    public static final int activityBookmark = R.layout.activity_bookmark;
    public static final int itemBookmark = R.layout.item_bookmark;
    public static final int fragmentDownload = R.layout.fragment_download;
}
