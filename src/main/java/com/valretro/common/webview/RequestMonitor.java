/*
 * Records WebView resource requests into two synchronized vectors: requests tied to a page URL,
 * and requests recorded without one. It sorts them on demand into named buckets. categorize
 * classifies each page request with an http URL by checking, in order, the Accept header, the path
 * suffix, the Content-Type header, a Range header, the redirect flag and URL substrings, and falls
 * back to XHR. Requests recorded without a page all go to Block. Each call builds fresh lists, so
 * the map is a snapshot.
 */
package com.valretro.common.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import app.util.ContentQueryUtils;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * WebView 网络请求监控器，用于记录请求并对请求进行分类。
 * <p>
 * 按 XHR、JS、Doc、CSS、Video、Audio、Image、Font、Redirect、Block 等类型进行分类。
 * 提供记录、分类、清理等功能。
 * </p>
 */
public final class RequestMonitor {

    /** 视频流扩展名 */
    private static final String[] streamExtensions = {
        ".m3u8", ".ts", ".mpd", ".mp4", ".webm", ".avi", ".mkv",
        ".wmv", ".flv", ".rmvb", ".mov"
    };

    /** 音频文件扩展名 */
    private static final String[] audioExtensions = {
        ".mp3", ".wma", ".m4a", ".wav", ".flac"
    };

    /** Image文件扩展名 */
    private static final String[] imageExtensions = {
        ".png", ".jpg", ".jpeg", ".gif", ".svg", ".bmp", ".webp", ".tiff", ".ico"
    };

    /** 字体文件扩展名 */
    private static final String[] fontExtensions = {
        ".woff", ".woff2", ".ttf", ".eot", ".otf"
    };

    /** 网页扩展名 */
    private static final String[] pageExtensions = {
        ".html", ".htm", ".shtml", ".stm", ".shtm", ".jsp", ".asp", ".aspx", ".php", ".cgi", ".perl"
    };

    /** 流式视频 URL 特征 */
    private static final String[] streamPathHints = {
        "/hls/", "/dash/", "/m3u8/", "/mpd/", "/master.", "m3u8", "mpd", "mp4"
    };

    /** 页面请求列表 */
    private Vector<RequestInfo> pageRequests = new Vector<>();
    /** 其他请求列表（分类时归入 Block） */
    private Vector<RequestInfo> requests = new Vector<>();

    /**
     * 检查路径是否以指定的后缀结尾
     * @param suffixes 后缀列表
     * @param info 请求对象
     * @param url 请求路径
     * @param bucket 分类的请求对象集合
     * @return 是否已归类（命中后缀）
     */
    private boolean addIfSuffixMatches(String[] suffixes, RequestInfo info, String url, List<RequestInfo> bucket) {
        // Returns at the first matching suffix. The bucket's contains() uses RequestInfo.equals,
        // so the same request is not added twice.
        for (String s : suffixes) {
            // Matching is case-sensitive, so '/A.PNG' does not match '.png'.
            if (url.endsWith(s)) {
                if (!bucket.contains(info)) bucket.add(info);
                return true;
            }
        }
        return false;
    }

    /**
     * 检查 URL 是否包含指定关键字
     * @param hints 关键字列表
     * @param info 请求对象
     * @param bucket 分类的请求对象集合
     * @return 是否已归类（命中关键字）
     */
    private boolean addIfUrlContains(String[] hints, RequestInfo info, List<RequestInfo> bucket) {
        for (String h : hints) {
            // Matches anywhere in the full URL, including the query, so the hint 'mp4' also hits
            // '?format=mp4'. Matching is case-sensitive.
            if (info.url.contains(h)) {
                if (!bucket.contains(info)) bucket.add(info);
                return true;
            }
        }
        return false;
    }

    /**
     * 记录请求（分类时归入 Block）
     * @param request 请求对象
     */
    public synchronized void recordRequest(WebResourceRequest request) {
        RequestInfo info = new RequestInfo();
        // Entries stored here have no pageUrl or redirect flag. categorize puts them only in
        // Block.
        info.url = request.getUrl().toString();
        info.headers = request.getRequestHeaders();
        // Headers are normalized to an empty map, as for page requests, so readers can call get
        // without a null check.
        if (null == info.headers) {
            info.headers = new HashMap<>();
        }
        requests.add(info);
    }

    /**
     * 记录页面发出的请求
     * @param pageUrl 当前页面 URL
     * @param request 请求对象
     */
    public synchronized void recordPageRequest(String pageUrl, WebResourceRequest request) {
        RequestInfo info = new RequestInfo();
        info.pageUrl = pageUrl;
        info.url = request.getUrl().toString();
        info.isRedirect = request.isRedirect();
        info.headers = request.getRequestHeaders();
        // categorize calls get and containsKey on these headers directly, which relies on this
        // non-null map.
        if (null == info.headers) {
            info.headers = new HashMap<>();
        }
        pageRequests.add(info);
    }

    /**
     * 清空所有已记录请求
     */
    public void reset() {
        this.pageRequests.clear();
        this.requests.clear();
    }

    /**
     * 获取所有请求
     * @return 请求列表
     */
    public List<RequestInfo> getAllRequests() {
        // Returns a new list with page requests first and other requests after them. Changes to
        // the list do not touch the vectors, but the RequestInfo objects are shared.
        List<RequestInfo> all = new LinkedList<>();
        all.addAll(this.pageRequests);
        all.addAll(this.requests);

        return all;
    }

    /**
     * 对请求进行分类
     * @return 分类结果，key 为请求类型，value 为对应请求列表
     */
    public synchronized Map<String, List<RequestInfo>> categorize() {
        // All eleven keys are always present, even with empty lists, so callers can look up any
        // category without a null check.
        Map<String, List<RequestInfo>> categories = new HashMap<>();

        // 基础类型
        List<RequestInfo> xhrRequests = new LinkedList<>();
        List<RequestInfo> jsRequests = new LinkedList<>();
        List<RequestInfo> docRequests = new LinkedList<>();
        List<RequestInfo> cssRequests = new LinkedList<>();
        List<RequestInfo> videoRequests = new LinkedList<>();
        List<RequestInfo> audioRequests = new LinkedList<>();
        List<RequestInfo> imageRequests = new LinkedList<>();
        List<RequestInfo> fontRequests = new LinkedList<>();
        List<RequestInfo> redirectRequests = new LinkedList<>();

        // 结果不明确、但看起来像视频流的 URL
        List<RequestInfo> fuzzyVideoRequests = new LinkedList<>();

        List<RequestInfo> blockedRequests = new LinkedList<>();

        categories.put("XHR", xhrRequests);
        categories.put("JS", jsRequests);
        categories.put("Doc", docRequests);
        categories.put("CSS", cssRequests);
        categories.put("Video", videoRequests);
        categories.put("Audio", audioRequests);
        categories.put("Image", imageRequests);
        categories.put("Font", fontRequests);
        categories.put("Redirect", redirectRequests);
        categories.put("Block", blockedRequests);
        categories.put("FuzzyVideo", fuzzyVideoRequests);

        this.pageRequests.forEach(p -> {
            // Requests with an empty or non-http URL are left out of every bucket, including
            // FuzzyVideo.
            if (StringUtils.isEmpty(p.url)) {
                return;
            }
            if (!StringUtils.isHttpUrl(p.url)) {
                return;
            }

            // 判断是否为流式视频URL
            this.addIfUrlContains(RequestMonitor.streamPathHints, p, fuzzyVideoRequests);

            // The fuzzy tagging above runs before any return, so a request can be FuzzyVideo and
            // another type at once. Accept is checked in order: 'text/html,image/webp' counts as
            // Doc, because text/html is tested first.
            String accept = p.headers.get("Accept");
            if (!StringUtils.isEmpty(accept)) {
                if (accept.contains("text/html")) {
                    docRequests.add(p);
                    return;
                }
                else if (accept.contains("text/css")) {
                    cssRequests.add(p);
                    return;
                }
                else if (accept.contains("image/")) {
                    imageRequests.add(p);
                    return;
                }
                else if (accept.contains("video/") || accept.contains("application/x-mpegurl")) {
                    videoRequests.add(p);
                    return;
                }
                else if (accept.contains("audio/")) {
                    audioRequests.add(p);
                    return;
                }
            }

            Uri uri = ContentQueryUtils.parseUri(p.url);
            String path = uri.getPath();
            if (StringUtils.isEmpty(path)) {
                docRequests.add(p);
                return;
            }

            // Suffix checks use the parsed path, which has no query, so '/v/a.mp4?t=1' has the
            // path '/v/a.mp4' and matches '.mp4'.
            if (path.endsWith(".css")) {
                cssRequests.add(p);
                return;
            }

            if (path.endsWith(".js")) {
                jsRequests.add(p);
                return;
            }

            // 先判断页面文档
            if (this.addIfSuffixMatches(RequestMonitor.pageExtensions, p, path, docRequests)) {
                return;
            }

            // 再判断字体
            if (this.addIfSuffixMatches(RequestMonitor.fontExtensions, p, path, fontRequests)) {
                return;
            }

            // 再判断图像
            if (this.addIfSuffixMatches(RequestMonitor.imageExtensions, p, path, imageRequests)) {
                return;
            }

            // 再判断视频
            if (this.addIfSuffixMatches(RequestMonitor.streamExtensions, p, path, videoRequests)) {
                return;
            }

            // 再判断音频
            if (this.addIfSuffixMatches(RequestMonitor.audioExtensions, p, path, audioRequests)) {
                return;
            }

            // Checked only when no suffix matched, for example on an extensionless path such as
            // '/stream'.
            String contentType = p.headers.get("Content-Type");
            if (!StringUtils.isEmpty(contentType)) {
                if (contentType.contains("video/") || contentType.contains("application/x-mpegurl")) {
                    videoRequests.add(p);
                    return;
                }
                else if (contentType.contains("audio/")) {
                    audioRequests.add(p);
                    return;
                }
            }

            // 带 Range 请求头的视为视频
            if (p.headers.containsKey("Range")) {
                videoRequests.add(p);
                return;
            }

            // Redirect is chosen only after every content check failed, so a redirected '.mp4' is
            // still Video.
            if (p.isRedirect) {
                redirectRequests.add(p);
                return;
            }

            // These last substring checks on the whole URL catch extensions inside the query or
            // mid-path: '/get?file=a.mp3' becomes Audio.
            if (this.addIfUrlContains(RequestMonitor.streamExtensions, p, videoRequests)) {
                return;
            }

            if (this.addIfUrlContains(RequestMonitor.audioExtensions, p, audioRequests)) {
                return;
            }

            if (this.addIfUrlContains(RequestMonitor.imageExtensions, p, imageRequests)) {
                return;
            }

            // 其他都归为XHR
            xhrRequests.add(p);
        });

        // 从模糊视频列表中移除已归入视频列表的项
        List<RequestInfo> newList = new LinkedList<>();
        // Removes fuzzy entries already classed as Video, so FuzzyVideo keeps only uncertain
        // candidates; these may also appear in XHR or another bucket.
        fuzzyVideoRequests.forEach(p -> {
            if (!videoRequests.contains(p)) {
                newList.add(p);
            }
        });
        // The map already holds this list object, so it is refilled in place rather than replaced.
        fuzzyVideoRequests.clear();
        fuzzyVideoRequests.addAll(newList);

        // All requests recorded without a page go to Block as they are, with no URL checks.
        blockedRequests.addAll(this.requests);

        return categories;
    }
}
