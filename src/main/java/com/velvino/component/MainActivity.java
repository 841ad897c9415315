/*
 * Home screen that hosts the Browser tabs and a bookmark list. Other screens start it through
 * launch(), whose "action", "url" and "anim" extras reach handleIntent from both onCreate and
 * onNewIntent. The bookmark list and tab count are rebuilt on every resume and whenever the
 * Browser reports no current tab. Back either steps the current tab back or, with no tab open,
 * shows an exit dialog that can clear browsing data first. The fields are set in onCreate, and
 * every other method assumes onCreate has run.
 */
package com.velvino.component;

import app.base.file.manager.FileManagerActivity;
import app.base.res.CommonAnim;
import app.main.page.AddressDialog;
import app.main.page.ClearData;
import app.main.page.DownloadActivity;
import app.main.page.ProActivity;
import app.main.page.SettingActivity;
import app.main.res.Anim;
import app.main.res.Id;
import app.main.res.Layout;
import app.main.util.AppHelper;
import app.main.web.WebAppActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.Callback;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.IntentUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JListView;
import com.velvino.browser.Browser;
import com.velvino.browser.BrowserTab;
import com.velvino.entity.Bookmark;

import java.util.LinkedList;
import java.util.List;

public final class MainActivity extends BaseActivity {

    /**
     * Shows the number of open tabs; updated only inside refreshBookmarks.
     */
    private TextView         tabCountView;
    private JListView        bookmarkListView;
    private Browser                 browser;

    /**
     * Unknown or missing actions do nothing; "OpenUrl" with an empty url also does nothing, and a
     * non-empty one is loaded in a newly added tab.
     */
    private void handleIntent(Intent intent) {
        String strAction = intent.getStringExtra("action");
        if (StringUtil.isEmpty(strAction)) return;
        switch (strAction) {
            case "OpenUrl":
                String strUrl = intent.getStringExtra("url");
                if (!StringUtil.isEmpty(strUrl)) {
                    browser.addTab(false).loadUrl(strUrl);
                }
                break;
            case "OpenDownload":
                DownloadActivity.open(this);
                break;
        }
    }

    /**
     * Starts this activity without the enter animation, then finishes the calling activity.
     */
    public static void openUrl(Activity context, String url) {
        launch(context, "OpenUrl", url, false);
        context.finish();
    }

    /**
     * Rebuilds the list from scratch: an empty JSONObject for the search row, one for the shortcut
     * row, then the bookmarks, converted to JSON objects by a round trip through a JSON string.
     * The adapter is notified once at the end.
     */
    private void refreshBookmarks() {
        bookmarkListView.getAdapter().clear(false);
        List<Bookmark> list = Bookmark.getBookmarkList();

        tabCountView.setText(browser.getTabList().size() + "");

        bookmarkListView.addItem(new JSONObject(), Layout.home_search, false);
        bookmarkListView.addItem(new JSONObject(), Layout.home_shortcut, false);
        bookmarkListView.addItems(JSON.parseArray(JSON.toJSONString(list)), Layout.home_bookmark, true);
        bookmarkListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * NEW_TASK lets a non-Activity context start it; CLEAR_TOP removes activities above an
     * existing MainActivity, and the intent then arrives in onCreate or onNewIntent, both of which
     * route to handleIntent.
     */
    public static void launch(Context context, String action, String url, boolean anim) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", action);
        intent.putExtra("url", url);
        intent.putExtra("anim", anim);
        context.startActivity(intent);
    }

    /**
     * Clicks are matched by label, not index, so each case string must equal its list entry
     * exactly.
     */
    public void more(View view) {
        List<String> list = new LinkedList<>();
        list.add("Download");
        list.add("File Manage");
        list.add("Rate App");
        list.add("Share App");
        list.add("Feedback");
        list.add("Setting");
        DialogUtil.showMenu(this, view, list.toArray(new String[list.size()]), new DialogUtil.OnMenuClickListener() {
            @Override
            public void onClick(int index, String item) {
                switch (item) {
                    case "Download":
                        DownloadActivity.open(MainActivity.this);
                        break;
                    case "File Manage":
                        FileManagerActivity.open(MainActivity.this, false);
                        break;
                    case "Rate App":
                        IntentUtil.openMarket(MainActivity.this, getPackageName());
                        break;
                    case "Share App":
                        IntentUtil.share(MainActivity.this, "Share Velvino", AppHelper.getShareText(MainActivity.this));
                        break;
                    case "Feedback":
                        IntentUtil.sendEmail(MainActivity.this, AppHelper.getFeedbackEmail(MainActivity.this), "Velvino Feedback", "");
                        break;
                    case "Setting":
                        SettingActivity.open(MainActivity.this);
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With no current tab the exit dialog appears; otherwise the current tab goes back or
        // closes, and any exception there is only printed.
        if (browser.getCurrTab() == null ) {
            Dialog dialog = DialogUtil.create(this, Layout.exit_dialog);
            DialogUtil.show(dialog);
            // The dialog's buttons and check box are looked up from its window's root view, so
            // exit_dialog must contain the cancel, ok and clear_data_check ids.
            View itemView = dialog.getWindow().getDecorView().getRootView();
            final CheckBox checkConfirm = itemView.findViewById(Id.clear_data_check);
            itemView.findViewById(Id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            itemView.findViewById(Id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // clear browsing data before leaving when the box is checked
                    if (checkConfirm.isChecked()) {
                        // A checked box clears history, cache, cookies, form data and tabs
                        // together before the activity finishes.
                        ClearData.Options options = new ClearData.Options();
                        options.history = true;
                        options.cache = true;
                        options.cookies = true;
                        options.formData = true;
                        options.tabs = true;
                        ClearData.clear(MainActivity.this, options);
                    }

                    finish();
                }
            });
        }
        else {
            try {
                browser.getCurrTab().goBackOrClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WelcomeActivity launches with anim true and gets the enter animation; every other launch
        // gets no transition.
        if (getIntent().getBooleanExtra("anim", false)) {
            overridePendingTransition(Anim.enter, CommonAnim.exit);
        } else {
            overridePendingTransition(0, 0);
        }
        setContentView(Layout.main);

        ActivityStack.getInstance(this).push(this);

        tabCountView = findView(Id.tab_count, TextView.class);
        browser      = findView(Id.browser, Browser.class);
        // Only a change to no current tab matters here, because the home list is visible again and
        // needs refreshing.
        browser.setContainerAndListener(findView(Id.browser_container, FrameLayout.class), new Browser.TabListener() {
            @Override
            public void onTabAdded(BrowserTab tab) {}

            @Override
            public void onTabRemoved(BrowserTab tab) {}

            @Override
            public void onCurrentTabChanged(BrowserTab tab) {
                if (tab == null) {
                    refreshBookmarks();
                }
            }
        });

        bookmarkListView = findView(Id.list, JListView.class);
        bookmarkListView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, final JSONObject item, int position) {
                // The search and shortcut rows are empty JSONObjects with no "url", so clicking
                // them opens nothing.
                String url = item.getString("url");
                if (!StringUtil.isEmpty(url)) {
                    browser.addTab(false).loadUrl(url);
                }
            }

            @Override
            public void onChildClick(View view, final JSONObject item, int position) {
                // Child clicks are told apart by view id: the search box, the video shortcut, or a
                // bookmark's delete button.
                if (view.getId() == Id.search) {
                    AddressDialog.show(MainActivity.this, null, new Callback<String>() {
                        @Override public void onResult(String address) {
                            browser.addTab(false).loadUrl(address);
                        }
                    });
                }
                else if (view.getId() == Id.video) {
                    WebAppActivity.open(MainActivity.this, "webapp://velvino/video.html");
                }
                else if (view.getId() == Id.delete) {
                    DialogUtil.confirm(MainActivity.this, "Delete this bookmark?", new DialogUtil.OnConfirmListener() {
                        @Override public void onConfirm(boolean isOK) {
                            if (isOK) {
                                // The bookmark row's "id" is read as a long and the list is
                                // rebuilt right after deletion.
                                Bookmark.deleteBookmark(item.getLongValue("id"));
                                refreshBookmarks();
                            }
                        }
                    });
                }
            }
        });

        AppHelper.init(this);

        // Runs last because "OpenUrl" needs the Browser set up above.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every tab is paused, but onResume resumes only the current one.
        browser.pauseAllTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        browser.resumeCurrentTab();
        refreshBookmarks();
    }

    /**
     * Not calling super means no view state is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    public void proVersion(View view) {
        ProActivity.open(this);
    }

    public void showTabIndiator(View view) {
        browser.showTabOverview();
    }
}
