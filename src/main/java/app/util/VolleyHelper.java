/*
 * Wraps Volley with one shared RequestQueue, created lazily from the first context passed in. Both
 * senders adapt Volley's listeners to a StringCallback, with JSON responses turned back into text,
 * so callers always get a string body or a VolleyError. Each send clears the queue's cache before
 * adding its request.
 */
package app.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class VolleyHelper {
    private static RequestQueue requestQueue;

    /**
     * No body is sent, so any parameters must already be in the url.
     */
    public static void get(Context context, String url, Map<String, String> headers, StringCallback callback) {
        sendStringRequest(context, Request.Method.GET, url, headers, callback);
    }

    /**
     * synchronized so two concurrent first calls cannot create two queues.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private static void deliverJson(StringCallback callback, JSONObject json) {
        callback.onSuccess(json.toString());
    }

    private static void deliverJsonError(StringCallback callback, VolleyError error) {
        callback.onError(error);
    }

    private static void deliverString(StringCallback callback, String response) {
        callback.onSuccess(response);
    }

    private static void deliverStringError(StringCallback callback, VolleyError error) {
        callback.onError(error);
    }

    public static void sendJsonRequest(Context context, int method, String url, JSONObject params, final Map<String, String> headers, StringCallback callback) {
        Response.Listener<JSONObject> listener = response -> deliverJson(callback, response);
        Response.ErrorListener errorListener = error -> deliverJsonError(callback, error);
        JsonObjectRequest request = new JsonObjectRequest(method, url, params, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A non-null map replaces Volley's default headers rather than adding to them.
                return headers != null ? headers : super.getHeaders();
            }
        };
        // The shared cache is cleared first, so this request finds no earlier cached entry in it.
        getRequestQueue(context).getCache().clear();
        getRequestQueue(context).add(request);
    }

    public static void sendStringRequest(Context context, int method, String url, final Map<String, String> headers, StringCallback callback) {
        Response.Listener<String> listener = response -> deliverString(callback, response);
        Response.ErrorListener errorListener = error -> deliverStringError(callback, error);
        StringRequest request = new StringRequest(method, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The body is always decoded as UTF-8, whatever charset the headers declare; cache
                // headers are still parsed.
                return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        getRequestQueue(context).getCache().clear();
        getRequestQueue(context).add(request);
    }

    /**
     * Overriding onError is optional; by default errors are ignored.
     */
    public abstract static class StringCallback {
        public abstract void onSuccess(String response);

        public void onError(VolleyError error) {

        }
    }
}
