/*
 * Lists the languages from Setting, marking English as recommended, and switches the app language
 * after confirmation. Each row keeps the Language object itself under the language key, so
 * changeLanguage can cast it back, store it and restart the app to apply it.
 */
package app.album;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.proxy.ProxyIntents;
import com.valretro.juicer.view.JListView;
import com.velvino.core.Setting;

import app.resource.ResLayout;
import app.resource.ResViewId;
import app.util.DialogUtils;
import app.util.NetUtils;
import app.web.BaseProxyActivity;

import java.util.List;

public final class LanguageActivity extends BaseProxyActivity {

    private JListView languageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(ResLayout.albumLanguage);
        languageList = findView(ResViewId.list, JListView.class);
        languageList.setOnListClickListener(new JListView.OnListClickListener() {
            // Tapping a row does nothing; only clicks on a row's child views start the language
            // change.
            @Override
            public void onItemClick(View view, JSONObject item, int position) {

            }

            @Override
            public void onChildClick(View view, JSONObject item, int position) {
                DialogUtils.showConfirmDialog(getActivity(), "Change language need restart app, are you sure to change?", confirmed -> changeLanguage(item, confirmed));
            }
        });
        loadLanguages();
    }

    private void changeLanguage(JSONObject language, Boolean confirmed) {
        if (confirmed) {
            // The value under language is the Setting.Language object put in by loadLanguages, not
            // a serialised copy, so the cast holds for rows built there.
            Setting.setLanguage((Setting.Language) language.get("language"));
            NetUtils.restartApp(getActivity());
        }
    }

    private void loadLanguages() {
        List<Setting.Language> languages = Setting.getLanguageList();
        JSONArray jsonArray = new JSONArray();
        for (Setting.Language language : languages) {
            JSONObject item = new JSONObject();
            // Only the lan code en gets the Recommend suffix on its title; every other language
            // shows its title unchanged.
            String title = language.lan.equals("en") ? language.title + " (Recommend)" : language.title;
            item.put("title", title);
            item.put("language", language);
            jsonArray.add(item);
        }
        languageList.addItems(jsonArray, ResLayout.albumLanguageItem, true);
    }

    public static void openLanguages(Context context) {
        context.startActivity(ProxyIntents.create(context, LanguageActivity.class));
    }

}
