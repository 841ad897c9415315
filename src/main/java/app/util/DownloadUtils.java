/*
 * Performs HTTP GET requests with HttpURLConnection. openConnection prepares each request with
 * 10-second timeouts, a default User-Agent, any CookieManager cookie for the URL, and a log entry
 * without cookies. downloadFile streams a response body into a file and reports bytes per chunk.
 * fetchHeaders reads response headers on a new thread, and fetchContentLength passes those headers
 * to parseContentLength to get a size. Callbacks of the header methods run on that thread, not on
 * the caller's.
 */
package app.util;

import android.util.Log;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DownloadUtils {

    private static final String TAG = "DownloadUtils";

    static String getTag() {
        return TAG;
    }

    //region 网址连接维护和获取
    /**
     * 对指定的网址进行访问，并返回连接
     *
     * @param urlString      网址
     * @param requestHeaders 请求头信息
     * @return 连接
     * @throws IOException
     */
    public static HttpURLConnection openConnection(String urlString, Map<String, String> requestHeaders) throws IOException {
        JSONObject log;

        //region 使用网址建立连接，并设置超时
        URL url = new URL(urlString.trim());

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        //设置请求方法和超时
        urlConnection.setRequestMethod("GET");
        // Connecting and reading each time out after 10000 ms, and the timeout surfaces as an
        // exception to whoever reads from the connection.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        //endregion

        //region 设置User-Agent
        if (requestHeaders == null) {
            // A non-null caller map is changed in place below: User-Agent and Cookie may be added
            // and Accept-Encoding is removed, so a map passed again already carries them.
            requestHeaders = new HashMap<>();
        }

        //补全浏览器必要的信息
        if (!requestHeaders.containsKey("User-Agent")) {
            requestHeaders.put("User-Agent",
                    "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36");
        }

        //移除ContentEncoding
        requestHeaders.remove("Accept-Encoding");
        //endregion

        //region 添加Cookie信息
        try {
            //读取Webview的Cookie
            String cookie = CookieManager.getInstance().getCookie(urlString);

            //添加Cookie
            if (!StringUtils.isEmpty(cookie)) {
                // The cookie is looked up for the untrimmed urlString; if the lookup throws, the
                // error is printed and the request goes out without a cookie.
                requestHeaders.put("Cookie", cookie);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion

        //region 设置请求头
        for (String key : requestHeaders.keySet()) {
            urlConnection.setRequestProperty(key, requestHeaders.get(key));
        }

        //打印日志，不输出Cookie
        Map<String, String> loggedHeaders = new HashMap<>(requestHeaders);
        // Names are matched without case, so a cookie header in any spelling stays out of the log
        // while still being sent, because the request uses requestHeaders.
        loggedHeaders.keySet().removeIf(key -> "cookie".equalsIgnoreCase(key));
        log = new JSONObject();
        log.put("url", urlString);
        log.put("header", loggedHeaders);
        Log.d(getTag(), "下载文件: \n" + JSON.toJSONString(log, true));
        //endregion

        return urlConnection;
    }
    //endregion

    //region 下载文件
    public static String downloadFile
            (String urlString, Map<String, String> requestHeaders,
             String filePath, Consumer<Long> progressCallback) throws IOException {
        FileOutputStream fos = null;

        //删除已存在的文件
        File file = new File(filePath);

        if (file.exists()) {
            // The old file is removed before connecting, even if the download then fails.
            file.delete();
        }

        //region 使用网址建立连接
        //连接并获取输入流
        InputStream inputStream = null;
        /*
         * 由于输入流是重量级资源 需要手动关闭
         * **/
        try {
            HttpURLConnection httpURLConnection = openConnection(urlString, requestHeaders);
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();

            //开始下载内容
            fos = new FileOutputStream(filePath);
            //region 将InputStream写入OuputStream
            byte[] buffer = new byte[1024 * 1024];

            //使用InputStream读数据到buffer
            for (int length; (length = inputStream.read(buffer)) != -1; ) {
                //使用OutputStream从buffer写入数据到文件
                fos.write(buffer, 0, length);

                //回调进度
                if (progressCallback != null) {
                    // The callback gets each read's byte count, not a running total. For example,
                    // reads of 1048576 and then 400000 bytes yield those two values, and the
                    // caller sums them for progress.
                    progressCallback.accept((long) length);
                }
            }
            //刷新缓冲区数据
            fos.flush();
            Log.d(TAG, "下载文件成功: " + urlString);
            // Returns the connection's own URL string, read after the body, rather than the
            // urlString argument.
            return httpURLConnection.getURL().toString();
            //endregion
        } finally {
            //关闭输入流和文件输出流
            FileUtils2.closeQuietly(inputStream, fos);
        }

        //endregion
    }
    //endregion

    //region 获取文件长度
    public static void fetchContentLength
            (final String urlString, final Map<String, String> requestHeaders,
             final Consumer<Long> callback) {
        // Reuses fetchHeaders, so this callback also runs on that worker thread and receives 0
        // when no Content-Length was read.
        fetchHeaders(urlString, requestHeaders,
                headers -> parseContentLength(callback, headers));
    }
    //endregion

    //region 获取请求头
    public static void fetchHeaders
            (final String urlString, final Map<String, String> requestHeaders,
             final Consumer<Map<String, String>> callback) {
        // Each call starts a new thread. The request goes out when getHeaderFields is first read,
        // since openConnection does not connect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap map = new HashMap();
                HttpURLConnection connection = null;

                try {
                    //获取网址连接并读取响应头
                    connection = openConnection(urlString, requestHeaders);
                    Map<String, List<String>> responseHeader = connection.getHeaderFields();

                    //遍历填充头
                    for (String key : responseHeader.keySet()) {
                        // The status line comes back under a null key and is skipped. For repeated
                        // headers only the first value is kept.
                        if (StringUtils.isEmpty(key))
                            continue;
                        //只保留每个响应头的第一个值
                        map.put(key, responseHeader.get(key).get(0));
                    }
                } catch (Exception e) {
                    // On failure the callback still runs, with the map as filled so far, possibly
                    // empty.
                    e.printStackTrace();
                } finally {
                    // 只读响应头: 关闭连接
                    if (connection != null) connection.disconnect();
                }

                //打印日志，不输出Set-Cookie
                Map<String, String> loggedHeaders = new HashMap<>(map);
                loggedHeaders.keySet().removeIf(key -> "set-cookie".equalsIgnoreCase(key));
                Log.d(getTag(), "读取响应头:" + JSON.toJSONString(loggedHeaders, true));

                //回调结果
                callback.accept(map);
            }
        }).start();
    }
    //endregion

    //region 解析Content-Length
    private static void parseContentLength(Consumer callback, Map map) {
        long fileSize = 0;

        if (map != null) {
            for (Object key : map.keySet()) {
                // Keys are compared in lower case, so "Content-Length" matches too; with no such
                // header, or a null map, the size stays 0.
                if ("content-length".equals(((String) key).toLowerCase())) {
                    // The header text is parsed as is: "52428" becomes 52428L.
                    fileSize = Long.parseLong((String) map.get(key));
                    break;
                }
            }
        }


        callback.accept(fileSize);
    }
    //endregion
}
