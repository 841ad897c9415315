/*
 * Shows browsing history grouped by day and lets a caller pick an entry's url. loadHistory fetches
 * up to 500 entries that match the search box text behind a progress dialog, then rebuilds the
 * list, inserting a date header row whenever the day changes. A row tap returns the url as the
 * activity result, which the contract registered by pickHistoryUrl reads and forwards to its
 * callback only on success. The per-row menu narrows the search to the entry's host or deletes the
 * entry, clear wipes everything after confirmation, and each of these changes ends in a full
 * reload.
 */
package app.album;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyIntents;
import com.valretro.juicer.view.JListView;
import com.velvino.entity.History;

import activitybase.BaseActivity;
import activitybase.ResultContract;
import app.resource.ResLayout;
import app.resource.ResViewId;
import app.util.BackgroundTaskDialog;
import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.KeyboardUtils;
import app.util.StringUtils;
import app.web.BaseProxyActivity;

import java.util.List;
import java.util.function.Consumer;

public final class HistoryActivity extends BaseProxyActivity {

    private EditText searchInput;
    private JListView historyList;

    /**
     * Rebuilds the whole list on each call, so searching, deleting one entry and clearing all
     * share this one path.
     */
    private void loadHistory() {
        BackgroundTaskDialog.runInBackground(getActivity(), new BackgroundTaskDialog.DialogConfig(), new BackgroundTaskDialog.TaskCallback() {
            @Override
            public Object doInBackground(BackgroundTaskDialog.TaskRunner task) {
                // The trimmed search text is the filter, passed along with a cap of 500 entries.
                return History.getHistory(500, searchInput.getText().toString().trim());
            }

            @Override
            public void onPostExecute(Object result) {
                List<History> entries = (List<History>) result;
                // Rows are cleared without a redraw; the single notifyDataSetChanged after the
                // loop shows the new rows at once.
                historyList.getAdapter().clear(false);
                String lastTitle = null;
                for (History history : entries) {
                    String thisTitle = DateUtils.format(history.time, "yyyy-MM-dd");
                    // A header is added only when the day text differs from the previous entry's,
                    // so two entries from one day followed by one from another day give header,
                    // item, item, header, item; a day gets one header only if its entries are
                    // adjacent in the returned list.
                    if (!thisTitle.equals(lastTitle)) {
                        JSONObject object = new JSONObject();
                        object.put("title", thisTitle);
                        historyList.addItem(object, ResLayout.albumHistoryDate, false);
                        lastTitle = thisTitle;
                    }
                    // Serialising and reparsing copies every History field into a JSONObject the
                    // row layout can bind, and time is then replaced by its hour and minute text.
                    JSONObject object = JSON.parseObject(JSON.toJSONString(history));
                    object.put("time", DateUtils.format(history.time, "HH:mm"));
                    historyList.addItem(object, ResLayout.albumHistoryItem, false);
                }
                historyList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(ResLayout.albumHistory);
        searchInput = (EditText) findViewById(ResViewId.searchInput);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled: the list reloads once the keyboard has
                // hidden, and true consumes the action; other actions return false to keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    KeyboardUtils.hideSoftInput(getActivity(), new KeyboardUtils.KeyboardCallback() {
                        @Override
                        public void onDone() {
                            refreshHistory();
                        }
                    });
                    return true;
                }
                return false;
            }
        });
        historyList = (JListView) findViewById(ResViewId.list);
        historyList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int position) {
                String url = item.getString("url");
                // Date header rows carry only a title, so a missing url makes the tap do nothing
                // instead of returning an empty result.
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("url", url);
                getActivity().setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onChildClick(View view, JSONObject item, int position) {
                if (view.getId() == ResViewId.more) {
                    DialogUtils.PopupMenuBuilder menu = DialogUtils.createPopupMenu(getActivity(), view);
                    menu.addItem("More from this Site", () -> {
                        String entryUrl = item.getString("url");
                        if (StringUtils.isEmpty(entryUrl)) {
                            return;
                        }
                        Uri uri = Uri.parse(entryUrl);
                        // Putting the host into the search box makes the reload filter history by
                        // that host text.
                        searchInput.setText(uri.getHost());
                        refreshHistory();
                    });
                    menu.addItem("Delete this History", () -> {
                        // getLongValue yields 0 when the id key is absent.
                        long id = item.getLongValue("id");
                        History.delete(id);
                        refreshHistory();
                    });
                    menu.show();
                }
            }
        });
        loadHistory();
    }

    private void refreshHistory() {
        loadHistory();
    }

    public void clear(View view) {
        DialogUtils.showConfirmDialog(getActivity(), "Sure to delete all history?", confirmed -> {
            onClearConfirmed(confirmed);
        });
    }

    private void onClearConfirmed(Boolean confirmed) {
        if (confirmed) {
            History.clear();
            loadHistory();
        }
    }

    public static void pick(BaseActivity baseActivity, Consumer<String> callback) {
        pickHistoryUrl(baseActivity, callback);
    }

    /**
     * Registers a result contract on the given activity: it launches this screen, reads the url
     * extra that a row tap sets, and onResult passes that url to the callback only when success is
     * true.
     */
    public static void pickHistoryUrl(BaseActivity baseActivity, Consumer<String> callback) {
        baseActivity.pushResultCallback(new ResultContract<String>() {
            @Override
            public Intent createIntent(Context context) {
                return ProxyIntents.create(context, HistoryActivity.class);
            }

            @Override
            public String parseResult(int resultCode, Intent data) {
                return data.getStringExtra("url");
            }

            @Override
            public void onResult(boolean success, String value) {
                if (success) {
                    callback.accept(value);
                }
            }
        });
    }
}
