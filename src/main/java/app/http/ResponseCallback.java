/*
 * Receives reply data and code; shouldProcess returning false skips failure handling.
 */
package app.http;

import com.alibaba.fastjson.JSONObject;

public abstract class ResponseCallback {
    public abstract void onSuccess(JSONObject data, int code);

    public boolean shouldProcess() {
        return true;
    }
}
