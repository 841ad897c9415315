package com.valretro.download.api;

import android.net.Uri;

import app.util.StringUtils;

import com.valretro.download.enums.TaskType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the request data for one download. The constructor fills in a default Referer header
 * when the page address (or else the download address) has a host.
 */
final public class DownloadInfo implements Serializable {
    // 下载文件分类
    public TaskType taskType;
    public String url;
    // 下载文件名
    public String fileName;
    // 存储目录
    public String location;
    // 网络头设置
    public Map<String, String> headers = new HashMap<>();
    public boolean parallel;
    public String extral;
    // 文件大小
    public long fileLength;
    // MIME类型
    public String mimeType;

    public DownloadInfo(String pageUrl, String url) {
        this.url = url;

        // 用页面地址(为空时用下载地址)生成默认Referer
        if (StringUtils.isEmpty(pageUrl)) pageUrl = url;
        // The Referer keeps only scheme, host and an explicit port, and ends in '/'. A port of -1
        // or less means no port, so it is left out.
        try {
            Uri uri = Uri.parse(pageUrl);

            int port = uri.getPort();
            String portPart = port > 0 ? (":" + port) : "";
            String defaultReferer = uri.getScheme() + "://" + uri.getHost() + portPart + '/';
            // An address without a host (blob:, data:) gives no Referer.
            if (!StringUtils.isEmpty(uri.getHost())) this.headers.put("Referer", defaultReferer);
        } catch (Exception exception) {
            // On failure only the stack trace is printed, and headers stays without a Referer.
            exception.printStackTrace();
        }
    }
}
