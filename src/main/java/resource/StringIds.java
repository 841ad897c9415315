/*
 * Maps short names to R string ids. Resource names carry a browser_ or download_ prefix that the
 * field names drop; for example, openTab is browser_open_tab and freeSpace is download_free_space.
 */
package resource;

import com.velvino.R;

/**
 * Strings, under the names the code uses.
 */
public final class StringIds {
    public static final int openTab = R.string.browser_open_tab;
    public static final int openTabInBackground = R.string.browser_open_tab_in_background;
    public static final int copyLink = R.string.browser_copy_link;
    public static final int search = R.string.browser_search;
    /**
     * Desktop and mobile mode, and enabling and disabling ad blocking, are separate strings, one
     * for each state.
     */
    public static final int desktopMode = R.string.browser_desktop_mode;
    public static final int mobileMode = R.string.browser_mobile_mode;
    public static final int enableAdBlock = R.string.browser_enable_ad_block;
    public static final int disableAdBlock = R.string.browser_disable_ad_block;
    public static final int history = R.string.browser_history;
    public static final int share = R.string.browser_share;
    public static final int siteSettings = R.string.browser_site_settings;
    public static final int settings = R.string.browser_settings;
    public static final int bookmarks = R.string.browser_bookmarks;
    public static final int rateApp = R.string.browser_rate_app;
    public static final int feedback = R.string.browser_feedback;
    public static final int privacyPolicy = R.string.browser_privacy_policy;
    /**
     * The last three constants come from the download_ strings, not the browser_ ones.
     */
    public static final int deleteAllTasks = R.string.download_delete_all_tasks;
    public static final int deleteAllTasksWithFiles = R.string.download_delete_all_tasks_with_files;
    public static final int freeSpace = R.string.download_free_space;
}
