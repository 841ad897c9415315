/*
 * Process-wide handler for failed requests and error codes, kept in one static field that starts
 * as a DefaultResultHandler. ApiRequest calls getInstance for each reply, so a handler set with
 * setInstance applies to every reply handled after that.
 */
package app.http;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

public abstract class ResultHandler {
    private static ResultHandler instance = new DefaultResultHandler();

    public ResultHandler() {
    }

    public abstract void onRequestFailure(Context context, Throwable error);

    public abstract void onBusinessError(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg);

    public abstract void onServerError(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg);

    public abstract void onParamError(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg);

    public abstract void onUnauthorized(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg);

    public static ResultHandler getInstance() {
        return instance;
    }

    public static void setInstance(ResultHandler handler) {
        // Null is ignored, so the field is never left empty.
        if (handler != null) {
            instance = handler;
        }

    }
}
