/*
 * Sends signed API calls through VolleyHelper and routes the JSON replies. request fills in
 * default options and, when caching is on, derives a per-request cache file and sends a cacheId
 * built from its contents. It then adds a timestamp and an MD5 sign, shows a loading dialog, and
 * sends either a GET/DELETE with a query string or a POST/PUT with a JSON body. Replies with code
 * 200 or 304 go to handleResponseCache, which writes or reads the cache file; any other code goes
 * to dispatchError and the shared ResultHandler.
 */
package app.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import resourceids.StringRes;

import app.util.DialogUtils;
import app.util.LogUtils;
import app.util.StringUtils;
import app.util.VolleyHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

public class ApiRequest {
    private static final String TAG = "ApiRequest";
    /**
     * Holds the loading dialog of the latest request that showed one; the response callbacks
     * dismiss whatever this field holds when they run.
     */
    private Dialog dialog;

    public ApiRequest() {
    }

    /**
     * Routes a reply whose code is neither 200 nor 304. Codes 400, 401 and 500 go to the matching
     * ResultHandler method. Any other code goes to the callback's onSuccess with that code when
     * handleLocally is set, and to onBusinessError with the server's msg otherwise. For example,
     * code 1001 with handleLocally set reaches callback.onSuccess(data, 1001).
     */
    private final void dispatchError(Context context, RequestParams options, JSONObject response, ResponseCallback callback) {
        int code = response.getIntValue("code");
        String msg = response.getString("msg");
        JSONObject data = response.getJSONObject("data");
        switch(code) {
            case 400:
                ResultHandler.getInstance().onParamError(context, options, callback, data, code, msg);
                return;
            case 401:
                ResultHandler.getInstance().onUnauthorized(context, options, callback, data, code, msg);
                return;
            case 500:
                ResultHandler.getInstance().onServerError(context, options, callback, data, code, msg);
                return;
            default:
                if (options.handleLocally) {
                    if (callback != null) {
                        callback.onSuccess(data, code);
                    }
                } else {
                    ResultHandler.getInstance().onBusinessError(context, options, callback, data, code, msg);
                }

        }
    }

    /**
     * On 200 the data is saved to cachePath when caching is on, then handed to the callback. On
     * 304 the stored copy is still current, so the file is read back and passed on as code 200.
     * Read or write failures become unchecked exceptions.
     */
    private final void handleResponseCache(Context context, RequestParams options, JSONObject response, ResponseCallback callback) {
        int code = response.getIntValue("code");
        JSONObject data = response.getJSONObject("data");
        switch(code) {
            case 200:
                try {
                    if (options.useCache && !StringUtils.isEmpty(options.cachePath)) {
                        FileUtils.writeStringToFile(new File(options.cachePath), data.toJSONString(), "utf-8");
                    }

                    if (callback != null) {
                        callback.onSuccess(data, 200);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            case 304:
                try {
                    String cached = FileUtils.readFileToString(new File(options.cachePath), "utf-8");
                    if (callback != null) {
                        JSONObject cachedData = JSON.parseObject(cached);
                        Log.d(TAG, "返回本地缓存: " + JSON.toJSONString(cachedData, true));
                        callback.onSuccess(cachedData, 200);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
        }

    }

    /**
     * Precondition: options and params are non-null, since both are dereferenced, and method is
     * one of Volley's GET, POST, PUT or DELETE constants.
     */
    public void request(Activity activity, int method, String url, JSONObject params, Map<String, String> headers, final RequestParams options, final ResponseCallback callback) {
        if (options.message == null) {
            options.message = activity.getString(StringRes.loading);
        }

        if (options.useCache) {
            JSONObject cacheKeyParams = JSON.parseObject(params.toJSONString());

            // The key is computed from a copy, before timestamp and sign are added, so repeat
            // calls with the same url and params map to the same file; the two signature fields
            // are removed so they do not change the key either.
            cacheKeyParams.remove("googleSignature");
            cacheKeyParams.remove("googleSignedData");
            String cacheKey = StringUtils.md5(url + cacheKeyParams.toJSONString());
            String cacheDir = activity.getCacheDir().getAbsolutePath();
            if (!cacheDir.endsWith("/")) {
                cacheDir = cacheDir + "/";
            }

            options.cachePath = cacheDir + cacheKey;
            File cacheFile = new File(options.cachePath);
            if (cacheFile.exists() && cacheFile.isFile()) {
                try {
                    // Sending the MD5 of the stored data lets the server answer 304 while it still
                    // matches.
                    params.put("cacheId", StringUtils.md5(FileUtils.readFileToString(cacheFile, "utf-8")));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        final WeakReference activityRef = new WeakReference(activity);
        // Added before signing, so the timestamp is covered by the sign.
        params.put("timestamp", System.currentTimeMillis());
        // A copy that also holds the key field is signed, so key is not put into params. The JSON
        // text loses newlines, spaces and quotes, its characters are sorted, and the result is
        // hashed. For example, {"a":1,"key":"k"} becomes {a:1,key:k} and sorts to ,1::aekky{}.
        // Because characters are sorted, field order does not change the sign.
        JSONObject signParams = JSON.parseObject(params.toJSONString());
        signParams.put("key", "YOUR_SIGN_KEY");
        String signSource = signParams.toJSONString();
        signSource = signSource.replace("\n", "");
        signSource = signSource.replace(" ", "");
        signSource = signSource.replace("\"", "");
        char[] chars = signSource.toCharArray();
        Arrays.sort(chars);
        String sign = StringUtils.md5(new String(chars));
        params.put("sign", sign);
        JSONObject requestLog = new JSONObject();
        requestLog.put("url", url);
        // Index order matches Volley's Request.Method values GET=0, POST=1, PUT=2, DELETE=3; any
        // other value throws here before anything is sent.
        String[] methods = new String[]{"GET", "POST", "PUT", "DELETE"};
        String methodName = methods[method];
        requestLog.put("method", methodName);
        requestLog.put("param", params);
        requestLog.put("header", headers);
        Log.d(TAG, "发起请求:\n" + JSON.toJSONString(requestLog, true));
        if (options.showDialog) {
            // Cancelling only closes the dialog: the listener is empty, so the request keeps
            // running and its callbacks still fire.
            this.dialog = DialogUtils.createLoadingDialog(activity, options.message, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            });
            DialogUtils.showDialog(this.dialog);
        }

        VolleyHelper.StringCallback requestCallback = new VolleyHelper.StringCallback() {
            @Override
            public void onSuccess(String body) {
                if (options.showDialog && ApiRequest.this.dialog != null) {
                    DialogUtils.dismissDialog(ApiRequest.this.dialog);
                }

                Activity current = (Activity)activityRef.get();
                // Replies that arrive after the activity is collected or destroyed are dropped
                // without reaching the callback, though the dialog was already dismissed above.
                if (current != null && !current.isDestroyed()) {
                    JSONObject response = JSON.parseObject(body);
                    LogUtils.logDebug(TAG, "请求成功响应:\n" + JSON.toJSONString(response, true));
                    int code = response.getIntValue("code");
                    if (code != 200 && code != 304) {
                        ApiRequest.this.dispatchError(current, options, response, callback);
                    } else {
                        ApiRequest.this.handleResponseCache(current, options, response, callback);
                    }

                }
            }

            @Override
            public void onError(VolleyError error) {
                if (options.showDialog && ApiRequest.this.dialog != null) {
                    DialogUtils.dismissDialog(ApiRequest.this.dialog);
                }

                Activity current = (Activity)activityRef.get();
                // A callback whose shouldProcess returns false suppresses the shared failure
                // handling; a null callback never does.
                if (current != null && !current.isDestroyed() && (callback == null || callback.shouldProcess())) {
                    ResultHandler.getInstance().onRequestFailure(current, error);
                }

            }
        };
        String requestUrl;
        if (method == Request.Method.GET || method == Request.Method.DELETE) {
            requestUrl = url;
            // params always holds timestamp and sign by now, so a query string is always appended.
            // Values are URL-encoded and the trailing & is cut, so {a:"x y"} gives url?a=x+y.
            if (!params.isEmpty()) {
                requestUrl = url + "?";
                Iterator keys = params.keySet().iterator();

                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    requestUrl = requestUrl + key + "=" + StringUtils.urlEncode(params.getString(key)) + "&";
                }

                requestUrl = requestUrl.substring(0, requestUrl.length() - 1);
            }

            VolleyHelper.sendStringRequest(activity, method, requestUrl, headers, requestCallback);
        }

        if (method == Request.Method.POST || method == Request.Method.PUT) {
            try {
                // Volley's JsonObjectRequest takes an org.json object, so the fastjson params are
                // reparsed from text.
                org.json.JSONObject body = new org.json.JSONObject(params.toJSONString());
                requestUrl = url;
                VolleyHelper.sendJsonRequest(activity, method, requestUrl, body, headers, requestCallback);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

    }
}
