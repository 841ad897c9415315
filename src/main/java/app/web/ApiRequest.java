package app.web;

import android.app.Activity;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.KeyValueUtil;

import app.http.RequestParams;
import app.http.ResponseCallback;
import app.license.LicenseHelper;
import app.util.StringUtils;

/**
 * The app's API calls, each through its own app.http.ApiRequest. The server that answers them is
 * the setting "ApiServer" (scheme, host and port, e.g. http://127.0.0.1:8080); without it the
 * URL is used as written.
 */
public final class ApiRequest {

    public static final String SERVER_KEY = "ApiServer";

    public static void post(Activity activity, String url, JSONObject body, RequestParams params, ResponseCallback callback) {
        new app.http.ApiRequest().request(activity, 1, toServerUrl(url), body, null, params, callback);
    }

    /**
     * Adds the licence signature and signed data that LicenseHelper stores, which the server checks.
     */
    public static void postSigned(Activity activity, String url, JSONObject body, ResponseCallback callback) {
        body.put("googleSignature", LicenseHelper.getStoredSignature());
        body.put("googleSignedData", LicenseHelper.getSignedData());
        post(activity, url, body, new RequestParams(), callback);
    }

    private static String toServerUrl(String url) {
        String server = KeyValueUtil.getString(SERVER_KEY, null);
        if (StringUtils.isEmpty(server)) return url;
        return server + Uri.parse(url).getEncodedPath();
    }
}
