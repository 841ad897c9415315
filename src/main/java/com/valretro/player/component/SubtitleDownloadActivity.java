/*
 * Lists subtitle search results passed in as JSON and lets the user either return one to the
 * caller or save it as a document. launchForResult registers a result contract and sends the
 * results. onCreate rebuilds them as Subtitle objects and fills the list, and a click offers
 * Download or Save As. The file is fetched through SubtitleApi, then handleDownloaded either sets
 * the result and finishes or opens a document picker and copies the file there.
 */
package com.valretro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.valretro.common.proxy.ProxyActivity;
import com.valretro.juicer.view.JListView;

import activitybase.BaseActivity;
import activitybase.ResultContract;

import player.Layouts;
import player.ViewIds;
import subtitle.SubtitleApi;
import app.util.DialogUtils;
import app.util.DocumentPickers;
import app.util.FileUtils2;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

public final class SubtitleDownloadActivity extends ProxyActivity {

    private JListView subtitleList;

    /**
     * Serializable so it can travel as an intent extra; uri holds a file URI string and name holds
     * the subtitle's file name.
     */
    public static class SubtitleUri implements Serializable {
        public String uri;
        public String name;
    }

    /**
     * Its fields are filled from the JSON written in launchForResult by matching property names.
     */
    private static class Subtitle implements Serializable {
        public String fileName;
        public String zipDownloadLink;
        public int subtitleSize;
        public String format;
        public int downloadsNo;
        public double subtitleRating;
        public String language;
    }

    private void showSaveOptions(Subtitle subtitle) {
        String[] actions = new String[]{
                "Download", "Save As"
        };

        // The chosen index becomes the action: 0 for Download, 1 for Save As.
        DialogUtils.showSingleChoice(getActivity(), null, actions, (action) -> {
            downloadSubtitle(subtitle, action);
        });
    }


    private void saveToFile(File subtitleFile, Uri targetUri) {
        try {
            FileUtils2.copyFileToUri(getActivity(), subtitleFile, targetUri, null);
            Toast.makeText(getActivity(), "save success", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "save file error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void handleDownloaded(Integer action, Subtitle subtitleInfo, File subtitleFile) {
        // Index 0 returns the downloaded file to the caller; any other index goes on to Save As.
        if (action == 0) {
            // 执行下载
            SubtitleUri subtitleUri = new SubtitleUri();
            subtitleUri.uri = Uri.fromFile(subtitleFile).toString();
            subtitleUri.name = subtitleInfo.fileName;
            Intent intent = new Intent();
            intent.putExtra("subtitleUri", subtitleUri);
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }

        // The picker suggests the subtitle's file name and a MIME type taken from it, and the copy
        // runs in the picker's callback with the chosen target.
        DocumentPickers.createDocument(
                getActivity(),
                FileUtils2.getMimeType(subtitleInfo.fileName),
                subtitleInfo.fileName, (targetUri) -> {
                    saveToFile(subtitleFile, targetUri);
                }
        );
    }

    private void downloadSubtitle(Subtitle subtitleInfo, Integer action) {
        SubtitleApi.download(getActivity(), true, subtitleInfo.zipDownloadLink, (subtitleFile) -> {
            handleDownloaded(action, subtitleInfo, subtitleFile);
        });
    }

    /**
     * Each row keeps display strings for the layout plus the whole object under "obj", which the
     * click listener reads back as a Subtitle.
     */
    private void addSubtitleItem(Subtitle subtitleInfo) {
        JSONObject item = new JSONObject();
        item.put("title", subtitleInfo.fileName);
        item.put("rating", "rating "+subtitleInfo.subtitleRating);
        item.put("downloadNum", "download "+subtitleInfo.downloadsNo);
        item.put("format", subtitleInfo.format + "/" + StringUtils.formatSize(subtitleInfo.subtitleSize));
        item.put("obj", subtitleInfo);
        subtitleList.addItem(item, Layouts.itemSubtitle, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(Layouts.activitySubtitleDownload);
        subtitleList = findView(ViewIds.listView, JListView.class);

        // 监听点击
        subtitleList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onListClick(View view, JSONObject item, int position) {
                showSaveOptions(item.getObject("obj", Subtitle.class));
            }
        });

        // 加载搜索结果
        JSON.parseArray(
                getIntent().getStringExtra("subtitleInfoList"),
                Subtitle.class
        ).forEach(this::addSubtitleItem);
        // A single notify after all rows are added refreshes the list once.
        subtitleList.getAdapter().notifyDataSetChanged();
    }



    /**
     * 启动Activity，选择要下载的字幕
     */
    public static void launchForResult(BaseActivity activity, List<SubtitleInfo> subtitleInfoList, Consumer<SubtitleUri> consumer) {
        // The contract builds the launch intent with the results as JSON and reads the SubtitleUri
        // back from the "subtitleUri" extra. It calls consumer only when the result is a success.
        activity.pushResultCallback(new ResultContract<SubtitleUri>() {

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyActivity.buildIntent(context, SubtitleDownloadActivity.class);
                intent.putExtra("subtitleInfoList", JSON.toJSONString(subtitleInfoList));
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

}
