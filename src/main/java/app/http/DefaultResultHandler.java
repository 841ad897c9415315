/*
 * Default ResultHandler, installed by ResultHandler: every outcome only shows a short toast, so
 * options, data and the callback are ignored and the callback is never called in these cases.
 * onBusinessError shows the server's msg; the others show fixed text.
 */
package app.http;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

public class DefaultResultHandler extends ResultHandler {
    @Override
    public void onRequestFailure(Context context, Throwable error) {
        // The failure's stack trace is also printed.
        error.printStackTrace();
        Toast.makeText(context, "请求失败稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBusinessError(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onServerError(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg) {
        Toast.makeText(context, "系统异常请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onParamError(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg) {
        Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnauthorized(Context context, RequestParams options, ResponseCallback callback, JSONObject data, int code, String msg) {
        Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
    }
}
