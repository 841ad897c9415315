/*
 * Lets the user pick a language, search subtitles for a keyword and hand the chosen subtitle back
 * to the caller. launchSearchForResult opens it with a title that prefills the keyword. A language
 * click runs the search through TaskRunner, and SubtitleDownloadActivity shows the results. That
 * activity's SubtitleUri result is then set as this activity's own result before it finishes, so
 * the caller's consumer receives it.
 */
package com.valretro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;
import com.valretro.player.component.SubtitleDownloadActivity.SubtitleUri;

import activitybase.BaseActivity;
import activitybase.ResultContract;

import player.Layouts;
import player.ViewIds;
import subtitle.SubtitleApi;
import task.TaskRunner;
import app.util.StringUtils;

import java.util.List;
import java.util.function.Consumer;

public final class SubtitleSearchActivity extends ProxyActivity {

    private JListView subtitleList;
    private EditText keywordInput;

    public static void launchSearchForResult(BaseActivity activity, String title, Consumer<SubtitleUri> consumer) {
        activity.pushResultCallback(new ResultContract<SubtitleUri>() {

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyActivity.buildIntent(context, SubtitleSearchActivity.class);
                intent.putExtra("title", title);
                return intent;
            }

            @Override
            public void onResult(boolean success, SubtitleUri uri) {
                if (success) {
                    consumer.accept(uri);
                }
            }

            @Override
            public SubtitleUri parseResult(int resultCode, Intent data) {
                return (SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

        });
    }

    /**
     * Each row keeps only the language label under "text", which the click handler turns into a
     * search code.
     */
    private void addResultItem(String language) {
        JSONObject item = new JSONObject();
        item.put("text", language);
        subtitleList.addItem(item, Layouts.itemSubtitleLanguage, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.activitySubtitleSearch);
        keywordInput = findView(ViewIds.keywordInput, EditText.class);
        subtitleList = findView(ViewIds.listView, JListView.class);

        // 加载字幕语言
        keywordInput.setText(getIntent().getStringExtra("title"));
        // All languages are added before a single notify refreshes the list.
        SubtitleApi.getLanguages().forEach(this::addResultItem);
        subtitleList.getAdapter().notifyDataSetChanged();

        // 监听点击
        subtitleList.setOnListClickListener(new JListView.OnListClickListener() {

            // Sets the same "subtitleUri" extra that parseResult reads, so the result passes
            // straight through to this activity's caller.
            private void returnSubtitle(SubtitleUri uri) {
                Intent intent = new Intent();
                intent.putExtra("subtitleUri", uri);
                getActivity().setResult(Activity.RESULT_OK, intent);
                finish();
            }

            private void showResults(List list) {
                // 跳转到搜索结果SubtitleDownloadActivity 并设置回调
                SubtitleDownloadActivity.launchForResult(getActivity(), list, this::returnSubtitle);
            }

            private void searchSubtitles(String keyword, String code) {
                SubtitleApi.search(getActivity(), true, keyword, code, this::showResults);
            }

            @Override
            public void onListClick(View view, JSONObject item, int position) {
                // 搜索结果
                String keyword = keywordInput.getText().toString().trim();
                // The code is the first three letters of the lowercased label, so a label such as
                // "English" gives "eng".
                String code = item.getString("text").toLowerCase().substring(0, 3);
                if (StringUtils.isEmpty(keyword)) {
                    Toast.makeText(getActivity(), "keyword is null", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The search runs through TaskRunner, and its results open
                // SubtitleDownloadActivity through showResults.
                TaskRunner.run(getActivity(), () -> searchSubtitles(keyword, code));
            }
        });
    }

}
