/*
 * Lets page JavaScript call into the app through the WebView's JavascriptInterface. Each callable
 * method moves its work onto the UI thread of the Activity that hosts the CommonWebView. The media
 * path first closes the waiting dialog. It then merges the lists reported by the page script with
 * the video, fuzzy-video and audio requests that the RequestMonitor categorized for the current
 * page, drops repeated URLs, and passes the result once to the web view's pending
 * mediaExtractCallback. getRequestList answers synchronously with a JSON array of matching
 * recorded requests.
 */
package com.valretro.common.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.util.ActivityUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JS Bridge 通讯桥
 */
public final class JsBridge {

    /**
     * Every bridged call casts this view's context to Activity. Its callback, request monitor,
     * extract dialog and media callback fields are read and reset from here.
     */
    private CommonWebView webView;

    public JsBridge(CommonWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void back() {
        // JavascriptInterface methods run off the UI thread, so the back notification is posted to
        // the UI thread before reaching the callback.
        ActivityUtils.runOnUiThread((Activity)this.webView.getContext(), () -> notifyBackPressed());
    }

    private void notifyBackPressed() {
        this.webView.getCallback().onGoBack();
    }

    @JavascriptInterface
    public void lockOrientation(String orientation) {
        Activity activity = (Activity)this.webView.getContext();
        ActivityUtils.runOnUiThread(activity, () -> applyOrientation(orientation, activity));
    }

    private static void applyOrientation(String orientation, Activity activity) {
        // Matching is case-insensitive, so 'landscape-primary' locks to sensor landscape. Any
        // other value hands orientation back to the system with UNSPECIFIED.
        activity.setRequestedOrientation(orientation.toUpperCase().contains("LANDSCAPE") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @JavascriptInterface
    public void onMediaExtract(String json) {
        ActivityUtils.runOnUiThread(
                (Activity)this.webView.getContext(),
                () -> extractMedia(json)
        );
    }

    private void extractMedia(String json) {
        // The dialog is dismissed and cleared before parsing, so it closes even when the payload
        // is empty or parsing fails.
        Dialog dialog = this.webView.mediaExtractDialog;
        if (null != dialog && dialog.isShowing()) {
            DialogUtils.dismissDialog(this.webView.mediaExtractDialog);
            this.webView.mediaExtractDialog = null;
        }

        try {
            // An empty payload only closes the dialog; the pending callback is kept and not
            // invoked.
            if (!StringUtils.isEmpty(json)) {
                // 从 JS 返回的媒体列表
                JSONObject mediaObj = JSON.parseObject(json);
                JSONArray videoList = mediaObj.getJSONArray("videoArray");
                JSONArray imageList = mediaObj.getJSONArray("imageArray");
                JSONArray audioList = mediaObj.getJSONArray("audioArray");
                JSONArray fuzzyVideoArray = new JSONArray();

                // 按照质量排序（从高到低）
                if (!videoList.isEmpty()) {
                    // Sorts descending by the number left after removing every 'p', so '1080p'
                    // ranks before '720p'. An entry whose quality does not parse sorts after one
                    // that does: 'HD' against '480p' returns 1. Two unparseable values compare
                    // equal.
                    videoList.sort(new Comparator<Object>() {
                        @Override
                        public int compare(Object objA, Object objB) {
                            JSONObject objV1 = (JSONObject)objA;
                            JSONObject objV2 = (JSONObject)objB;
                            String strV1 = objV1.getString("quality");
                            String strV2 = objV2.getString("quality");
                            // Both empty counts as equal. If only one is empty, its parse fails
                            // below and it sorts last.
                            if (StringUtils.isEmpty(strV1) && StringUtils.isEmpty(strV2)) {
                                return 0;
                            }

                            int v1;
                            int v2;
                            try {
                                v1 = Integer.parseInt(strV1.toLowerCase().replace("p", ""));
                            }
                            catch (Exception ex) {
                                // nop: 数值无效时认为第二个值较大; 两个都无效时相等
                                try {
                                    // The parsed value is discarded; this only decides between
                                    // 'equal' and 'second is larger'.
                                    Integer.parseInt(strV2.toLowerCase().replace("p", ""));
                                }
                                catch (Exception ex2) {
                                    return 0;
                                }
                                return 1;
                            }

                            try {
                                v2 = Integer.parseInt(strV2.toLowerCase().replace("p", ""));
                            }
                            catch (Exception ex) {
                                // nop: 数值无效时认为第一个值较大
                                return -1;
                            }

                            if (v1 > v2) {
                                return -1;
                            }
                            else if (v1 < v2) {
                                return 1;
                            }
                            else {
                                return 0;
                            }
                        }
                    });
                }

                // 已拦截的视频流列表
                Map<String, List<RequestInfo>> requestsMap = this.webView.getRequestMonitor().categorize();
                // Only requests whose recorded pageUrl equals the WebView's current URL are
                // merged, which keeps requests from earlier pages out. Each RequestInfo is turned
                // into a JSONObject through a JSON round trip.
                String webUrl = this.webView.getUrl();
                List<RequestInfo> streams = requestsMap.get("Video");
                streams.forEach(p -> {
                    if (p.pageUrl.equals(webUrl)) {
                        // Intercepted streams are appended after the sorted script entries, so
                        // they keep recording order and are not ranked by quality.
                        videoList.add(JSON.parseObject(JSON.toJSONString(p)));
                    }
                });

                // 已拦截的视频列表（它们有可能是视频流，待验证）
                streams = requestsMap.get("FuzzyVideo");
                streams.forEach(p -> {
                    if (p.pageUrl.equals(webUrl)) {
                        fuzzyVideoArray.add(JSON.parseObject(JSON.toJSONString(p)));
                    }
                });

                // 已拦截的音频列表
                streams = requestsMap.get("Audio");
                streams.forEach(p -> {
                    if (p.pageUrl.equals(webUrl)) {
                        audioList.add(JSON.parseObject(JSON.toJSONString(p)));
                    }
                });

                // 合并音视频列表，并按音视频地址去重
                JSONObject objMedia = new JSONObject();
                // Repeats are removed within each list only, so one URL can still appear under
                // both video and fuzzyVideo.
                objMedia.put("video", dedupeByUrl(videoList));
                objMedia.put("fuzzyVideo", dedupeByUrl(fuzzyVideoArray));
                objMedia.put("img", dedupeByUrl(imageList));
                objMedia.put("audio", dedupeByUrl(audioList));

                // 回调通知
                if (null != this.webView.mediaExtractCallback) {
                    // The callback is used once and then cleared, so later results are dropped
                    // until a new callback is set.
                    this.webView.mediaExtractCallback.accept(objMedia);
                    this.webView.mediaExtractCallback = null;
                }
            }
        } catch (Exception ex) {
            // Parse and cast failures are only logged, and the callback then stays pending.
            ex.printStackTrace();
        }
    }

    /**
     * 按照 url 字段对 JSONArray 去重，保留第一次出现的元素
     *
     * @param source 原始 JSONArray
     * @return 去重后的新 JSONArray
     */
    private JSONArray dedupeByUrl(JSONArray source) {
        JSONArray result = new JSONArray();
        Set<String> seen = new HashSet<>();

        // The first occurrence wins: [{url:a},{url:b},{url:a}] becomes [{url:a},{url:b}]. Entries
        // without a url all share the null key, so only the first of them is kept.
        for (int i = 0; i < source.size(); i++) {
            JSONObject obj = source.getJSONObject(i);
            String url = obj.getString("url");
            if (!seen.contains(url)) {
                result.add(obj);
                seen.add(url);
            }
        }

        return result;
    }

    @JavascriptInterface
    public String getRequestList(String pageUrl) {
        List<RequestInfo> matching = new LinkedList<>();
        List<RequestInfo> requests = this.webView.getRequestMonitor().getAllRequests();
        // Requests recorded by recordRequest have no pageUrl and are always skipped. The argument
        // is matched as a substring of each request URL, not against the page.
        String currentPage = this.webView.getPageUrl();
        requests.stream().forEach(req -> {
            // 选取当前页面发出的、URL 包含指定内容的请求
            if (StringUtils.isEmpty(req.url) || req.pageUrl == null || !req.pageUrl.equals(currentPage)) {
                return;
            }

            if (!req.url.contains(pageUrl)) {
                return;
            }

            matching.add(req);
        });

        // With no matches this serializes to '[]'.
        return JSON.toJSONString(matching);
    }
}
