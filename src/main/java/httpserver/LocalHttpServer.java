/*
 * A NanoHTTPD server that streams the videos registered through addVideo from their content URIs.
 * A request path without its leading slash is looked up by file name in a concurrent map, so
 * videos can be added while requests are being served. A single "bytes=" range gets a 206 with
 * Content-Range; without one, the whole file goes out with a 200.
 */
package httpserver;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves each added video at /<its URL-encoded file name>, streamed from its content URI, with
 * byte ranges so renderers can seek.
 */
public class LocalHttpServer extends NanoHTTPD {
    private final Context context;
    private final Map<String, VideoInfo> videos = new ConcurrentHashMap<>();

    public LocalHttpServer(Context context, String hostIp, int port) {
        super(hostIp, port);
        this.context = context;
    }

    /**
     * A later video with the same file name replaces the earlier one.
     */
    public void addVideo(VideoInfo videoInfo) {
        videos.put(videoInfo.fileName, videoInfo);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD hands the path over already decoded ("+" and %XX).
        VideoInfo video = videos.get(session.getUri().substring(1));
        if (video == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        // With no range, the response covers bytes 0 through fileLength - 1.
        long start = 0;
        long end = video.fileLength - 1;
        String range = session.getHeaders().get("range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] bounds = range.substring(6).split("-", 2);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, video.fileLength - Long.parseLong(bounds[1]));
            } else {
                start = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
            }
            if (start > end) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + video.fileLength);
                return response;
            }
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(video.uri);
            // skip may move fewer bytes than asked, so it loops until start is reached; a return
            // of zero or less ends the loop instead of spinning.
            for (long skipped = 0, n; skipped < start; skipped += n) {
                if ((n = in.skip(start - skipped)) <= 0) break;
            }
            // The length end - start + 1 limits how many bytes of the stream go into the response.
            Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    video.mimeType, in, end - start + 1);
            response.addHeader("Accept-Ranges", "bytes");
            if (partial) response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + video.fileLength);
            return response;
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
