/*
 * Hosts browser tabs as full-size children of one FrameLayout and keeps at most one visible, the
 * tab whose id is in currTabId. Adding, removing, hiding and choosing tabs all end in setCurrTab,
 * which shows the matching tab, hides the rest, refreshes the visible tab's counter and reports
 * the new current tab to the TabListener. setContainerAndListener must run before any tab
 * operation, because the listener is called without a null check. The stored fullscreen container
 * is read by each tab's webview settings, and showTabOverview lists the tabs in a bottom sheet
 * whose clicks route back into setCurrTab and removeTab.
 */
package com.velvino.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.webview.CommonWebView;
import com.valretro.juicer.view.JListView;

import app.resource.DrawableIds;
import resource.LayoutIds;
import resource.ViewIds;
import app.util.DialogUtils;

import java.util.LinkedList;
import java.util.List;

public final class Browser extends FrameLayout {

    /**
     * Receives tab events from Browser; onCurrentTabChanged gets null whenever no tab matches the
     * current id, such as after hideAllTabs or closing the last tab.
     */
    public interface TabListener {

        void onTabAdded(BrowserTab browserTab);

        void onTabRemoved(BrowserTab browserTab);

        void onCurrentTabChanged(BrowserTab browserTab);

    }

    private FrameLayout fullscreenContainer;
    private TabListener tabListener;
    /**
     * Insertion order decides the order of rows in the overview and which neighbour becomes
     * current when the current tab is removed.
     */
    protected final List<BrowserTab> tabs = new LinkedList<>();
    /**
     * Null or the id of the visible tab; getCurrTab resolves it by a linear search.
     */
    private String currTabId;

    public Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The new tab starts hidden so that only setCurrTab decides visibility. A foreground tab then
     * becomes current, which also updates its counter and notifies the listener.
     */
    public BrowserTab addTab(boolean background) {
        BrowserTab browserTab = new BrowserTab(Browser.this);
        browserTab.hide();
        addView(browserTab, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabs.add(browserTab);
        tabListener.onTabAdded(browserTab);
        if (background) {
            // A background tab leaves the current tab unchanged. Only the current tab's counter is
            // refreshed, when there is a current tab.
            BrowserTab currTab = getCurrTab();
            if (currTab != null) currTab.setTabCount(tabs.size());
        } else {
            setCurrTab(browserTab.getTabId());
        }
        return browserTab;
    }

    /**
     * Every tab is destroyed and the list is emptied. The listener gets no onTabRemoved per tab,
     * only onCurrentTabChanged(null) through setCurrTab.
     */
    public void closeAllTabs() {
        for (BrowserTab tab : tabs) {
            tab.destroy();
        }
        tabs.clear();
        setCurrTab(null);
    }

    /**
     * currIndex counts the tabs before the match, so after the loop it holds the removed tab's
     * former position. Removing from the list inside the for-each works only because the loop
     * breaks at once. When the removed tab was current, the tab that slid into its slot becomes
     * current, or the new last tab if it was last. For example, with [A,B,C] and C current:
     * currIndex 2 equals the new size 2, so B is chosen. With B current, index 1 gives C. Removing
     * a non-current tab re-applies the existing current id.
     */
    public void removeTab(String tabId) {
        int currIndex = 0;
        BrowserTab targetTab = null;
        for (BrowserTab browserTab : tabs) {
            if (browserTab.getTabId().equals(tabId)) {
                targetTab = browserTab;
                targetTab.destroy();
                tabs.remove(browserTab);
                break;
            }
            currIndex++;
        }
        if (targetTab != null) {
            tabListener.onTabRemoved(targetTab);
        }
        // 改变当前tab
        if (!tabs.isEmpty()) {
            String currentTabId = currTabId;
            if (tabId.equals(currTabId)) {
                if (tabs.size() == currIndex) {
                    currIndex--;
                    currentTabId = tabs.get(currIndex).getTabId();
                }
                if (tabs.size() <= currIndex) return;
                currentTabId = tabs.get(currIndex).getTabId();
            }
            setCurrTab(currentTabId);
        } else {
            setCurrTab(null);
        }
    }

    /**
     * Tabs are only hidden, not destroyed. The current id becomes null, so getCurrTab returns null
     * until setCurrTab picks a tab again.
     */
    public void hideAllTabs() {
        for (BrowserTab tab : tabs) {
            tab.hide();
        }
        setCurrTab(null);
    }

    public void setContainerAndListener(FrameLayout fullscreenContainer, TabListener tabChangeListener) {
        this.fullscreenContainer = fullscreenContainer;
        this.tabListener = tabChangeListener;
    }

    /**
     * Returns null when currTabId is null or matches no tab, because equals(null) is false for
     * every tab id.
     */
    public BrowserTab getCurrTab() {
        BrowserTab tabNeedToShow = null;
        for (BrowserTab tab : tabs) {
            if (tab.getTabId().equals(currTabId)) {
                tabNeedToShow = tab;
                break;
            }
        }
        return tabNeedToShow;
    }

    protected FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }

    public List<BrowserTab> getTabList() {
        // The internal list itself is returned, so changes made by a caller change the tab set
        // directly.
        return tabs;
    }

    public void pauseAllTabs() {
        for (BrowserTab tab : tabs) {
            tab.pause();
        }
    }

    public void resumeCurrentTab() {
        BrowserTab browserTab = getCurrTab();
        if (browserTab != null) {
            browserTab.resume();
        }
    }

    /**
     * Does nothing when there are no tabs. Each row's JSON carries the tabId, which the click
     * handlers use to act on the matching tab.
     */
    public void showTabOverview() {
        if (tabs.isEmpty()) return;
        final Dialog dialog = DialogUtils.createBottomSheet((Activity) getContext(), LayoutIds.tabOverview);
        View view = dialog.getWindow().getDecorView().getRootView();
        final JListView tabList = view.findViewById(ViewIds.tabList);
        tabList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject json, int position) {
                String tabId = json.getString("tabId");
                setCurrTab(tabId);
                DialogUtils.dismissDialog(dialog);
            }

            @Override
            public void onItemRemove(View view, JSONObject json, int position) {
                // The row leaves the adapter before removeTab runs, so the sheet stays in step
                // with the tab list. The sheet closes once the last tab is gone.
                tabList.getAdapter().getData().remove(position);
                tabList.getAdapter().notifyDataSetChanged();
                String tabId = json.getString("tabId");
                removeTab(tabId);
                if (tabs.isEmpty()) {
                    DialogUtils.dismissDialog(dialog);
                }
            }
        });
        for (BrowserTab browserTab : tabs) {
            JSONObject json = new JSONObject();
            json.put("tabId", browserTab.getTabId());
            CommonWebView webView = browserTab.getWebview();
            Object icon = webView.getFavicon();
            // Falls back to a drawable resource id, so the icon value is either what getFavicon
            // returned or that id.
            if (icon == null) {
                icon = DrawableIds.defaultTabIcon;
            }
            json.put("icon", icon);
            json.put("title", browserTab.getTitle());
            json.put("isCurrent", browserTab.getTabId().equals(currTabId));
            tabList.addItem(json, LayoutIds.tabItem, false);
        }
        tabList.getAdapter().notifyDataSetChanged();
        view.findViewById(ViewIds.closeButton).setOnClickListener(v -> closeDialog(dialog, v));
        view.findViewById(ViewIds.closeAllButton).setOnClickListener(v -> closeDialogAndAllTabs(dialog, v));
        DialogUtils.showDialog(dialog);
    }

    /**
     * An empty list forces the id to null. An id that matches no tab hides every tab and leaves
     * getCurrTab returning null, which is passed to the listener as is.
     */
    public void setCurrTab(String tabId) {
        if (tabs.isEmpty()) {
            tabId = null;
        } else {
            for (BrowserTab browserTab : tabs) {
                if (browserTab.getTabId().equals(tabId)) {
                    browserTab.show();
                } else {
                    browserTab.hide();
                }
            }
        }
        this.currTabId = tabId;
        BrowserTab currTab = getCurrTab();
        if (currTab != null) {
            currTab.setTabCount(tabs.size());
        }
        tabListener.onCurrentTabChanged(currTab);
    }

    private static void closeDialog(Dialog dialog, View view) {
        DialogUtils.dismissDialog(dialog);
    }

    private void closeDialogAndAllTabs(Dialog dialog, View v) {
        DialogUtils.dismissDialog(dialog);
        closeAllTabs();
    }
}
