/*
 * Per-request options for ApiRequest; cachePath is filled in by ApiRequest.request when useCache
 * is set.
 */
package app.http;

import com.alibaba.fastjson.JSON;

public class RequestParams {
    protected String cachePath;
    public String message;
    public boolean showDialog = true;
    public boolean handleLocally = false;
    public boolean useCache = false;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
