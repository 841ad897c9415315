// Stand-in for the app's own API server (the placeholder hosts api.example and
// api.service.example): a small server on 127.0.0.1 for runs and tests. The app reaches it when
// the setting app.web.ApiRequest.SERVER_KEY holds its URL.
package apistub;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * POST .../config/v2 answers {code:200, data:{config}} with the config it was started with;
 * POST .../extract/v1 answers {code:200, data:{script}} with a script that collects the page's
 * video, image and audio sources and hands them to the JS bridge's onMediaExtract.
 */
public final class ApiServer extends NanoHTTPD {

    static final String EXTRACT_SCRIPT = "(function(){"
            + "var seen={};function list(sel,quality){var out=[];"
            + "document.querySelectorAll(sel).forEach(function(e){var u=e.currentSrc||e.src;"
            + "if(u&&!seen[u]&&u.indexOf('blob:')!=0){seen[u]=1;out.push({url:u,quality:quality(e)});}});return out;}"
            + "var none=function(){return '';};"
            + "var videos=list('video',function(e){return e.videoHeight?e.videoHeight+'p':'';})"
            + ".concat(list('video source',function(e){return e.getAttribute('size')||'';}));"
            + "window.JsBridge.onMediaExtract(JSON.stringify({videoArray:videos,"
            + "imageArray:list('img',none),audioArray:list('audio',none).concat(list('audio source',none))}));"
            + "})();";

    private final String config;

    public ApiServer(String config) {
        super("127.0.0.1", 0);
        this.config = config;
    }

    /** Starts the server; getUrl() is then the value for the ApiServer setting. */
    public ApiServer begin() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
        }
        JSONObject data = new JSONObject();
        if (session.getUri().endsWith("/config/v2")) {
            data.put("config", config);
        } else if (session.getUri().endsWith("/extract/v1")) {
            data.put("script", EXTRACT_SCRIPT);
        } else {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        }
        JSONObject body = new JSONObject();
        body.put("code", 200);
        body.put("msg", "ok");
        body.put("data", data);
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toJSONString());
    }
}
