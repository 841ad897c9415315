/*
 * Maps short names to R layout ids for the app.album screens: settings, the site list, history,
 * language, the pro version and media lists.
 */
package app.resource;

import com.velvino.R;

/**
 * Layouts of the app.album screens.
 */
public final class ResLayout {
    public static final int albumSettings = R.layout.album_settings;
    public static final int albumSiteList = R.layout.album_site_list;
    public static final int albumSiteItem = R.layout.album_site_item;
    public static final int albumSite = R.layout.album_site;
    public static final int albumHistory = R.layout.album_history;
    public static final int albumHistoryItem = R.layout.album_history_item;
    /**
     * History uses a separate layout for its date rows and for its entry rows.
     */
    public static final int albumHistoryDate = R.layout.album_history_date;
    public static final int albumLanguage = R.layout.album_language;
    public static final int albumLanguageItem = R.layout.album_language_item;
    public static final int albumProVersion = R.layout.album_pro_version;
    /**
     * The media list uses three layouts: the list itself, its item rows and its label rows.
     */
    public static final int albumMediaList = R.layout.album_media_list;
    public static final int albumMediaItem = R.layout.album_media_item;
    public static final int albumMediaLabel = R.layout.album_media_label;
}
