/*
 * Shows the stored bookmarks and returns the tapped one's url to whoever opened the screen. pick
 * registers a result contract that opens this screen through ProxyIntents, reads the "url" extra
 * back and passes it to the callback only on success. Renaming and deleting change the stored
 * Bookmark rows and then reload the whole list from storage, so the rows always match the database
 * instead of being patched in place.
 */
package album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyIntents;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.Bookmark;

import activitybase.BaseActivity;
import activitybase.ResultContract;
import app.util.DialogUtils;
import app.web.BaseProxyActivity;
import resource.LayoutIds;
import resource.ViewIds;

import java.util.function.Consumer;

/**
 * Lists the bookmarks. Tapping one finishes with its url as the result; a row's "more" renames or
 * deletes it.
 */
public final class BookmarkActivity extends BaseProxyActivity {

    /**
     * Set once in onCreate; loadBookmarks empties and refills it.
     */
    private JListView bookmarkList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(LayoutIds.activityBookmark);
        bookmarkList = (JListView) findViewById(ViewIds.bookmarkList);
        // The notice text shows while the list has no rows.
        bookmarkList.setEmptyView(findViewById(ViewIds.noticeText));
        bookmarkList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                Intent data = new Intent();
                // "url" is the key parseResult in pick reads back.
                data.putExtra("url", item.getString("url"));
                getActivity().setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onChildClick(View view, JSONObject item, int position) {
                // Only the row's "more" view opens the menu; taps on any other child view are
                // ignored.
                if (view.getId() != ViewIds.more) return;
                // Both menu actions use this id, so they act on the bookmark of the row that was
                // tapped.
                long id = item.getLongValue("id");
                DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
                menu.addItem("Rename", () -> rename(id, item.getString("title")));
                menu.addItem("Delete", () -> {
                    Bookmark.deleteBookmark(id);
                    loadBookmarks();
                });
                menu.show();
            }
        });
        loadBookmarks();
    }

    private void rename(long id, String title) {
        DialogUtils.showInputDialog(getActivity(), "Title", title, new DialogUtils.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String value) {
                // A cancelled dialog leaves the stored title as it was.
                if (!confirmed) return;
                Bookmark.updateTitle(id, value);
                loadBookmarks();
            }
        });
    }

    private void loadBookmarks() {
        // Clearing and adding with false holds back each redraw, so the single
        // notifyDataSetChanged at the end repaints the list once.
        bookmarkList.getAdapter().clear(false);
        for (Bookmark bookmark : Bookmark.getBookmarkList()) {
            bookmarkList.addItem((JSONObject) JSON.toJSON(bookmark), LayoutIds.itemBookmark, false);
        }
        bookmarkList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Opens the bookmark screen for a result; the callback receives the picked bookmark's url.
     */
    public static void pick(BaseActivity baseActivity, Consumer<String> callback) {
        baseActivity.pushResultCallback(new ResultContract<String>() {
            @Override
            public Intent createIntent(Context context) {
                return ProxyIntents.create(context, BookmarkActivity.class);
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public void onResult(boolean success, String value) {
                // The callback runs only when the result succeeded, so a screen closed without a
                // pick calls nothing.
                if (success) {
                    callback.accept(value);
                }
            }
        });
    }
}
