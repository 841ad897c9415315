/*
 * A loopback HTTP server for tests that serves fixed HLS and DASH manifests, live manifests
 * generated from the clock, an AES key, encrypted and clear segments, and large or throttled
 * files. The constructor fills the path-to-text map and then starts listening, so the server is
 * ready once construction returns. serve tries handlers in a fixed order: the two live manifests,
 * the fixed texts, the key, then bodies chosen by the first letter or the exact name. Every binary
 * body goes through bytes(), which answers Range requests with 206 and a Content-Range header,
 * counts them in rangeRequests, and throttles only /slow.bin.
 */
package com.valretro.download.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves generated media on 127.0.0.1: files with Range support, a slow file, HLS (clear, AES-128,
 * master, live) and DASH (SegmentTemplate, SegmentList, live) manifests and their segments.
 */
final class MediaServer extends NanoHTTPD {
    /**
     * Sixteen ASCII bytes make a 128-bit AES key. The same array is served at /key.bin and used by
     * encrypt.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Keys carry the leading slash because serve matches them against the raw request URI. This
     * map is checked before the key and segment handlers, so a path stored here shadows them.
     */
    final Map<String, String> texts = new HashMap<>();
    /**
     * Incremented once for each request that carries a Range header, whatever the file.
     */
    final AtomicInteger rangeRequests = new AtomicInteger();
    /**
     * The zero point for liveSequence, so live manifests advance from the moment the server was
     * built.
     */
    private final long startTime = System.currentTimeMillis();

    MediaServer() throws IOException {
        // Port 0 lets the system pick a free port. url() reads the real port back after start.
        super("127.0.0.1", 0);
        texts.put("/vod.m3u8", playlist("", "a0.ts", "a1.ts", "a2.ts"));
        // The IV attribute holds the bytes 0 to 15, the same IV that serve uses for names
        // beginning with "e".
        texts.put("/aes.m3u8", playlist("#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n",
                "e0.ts", "e1.ts"));
        // 没有 IV: 每个分片以其媒体序号 (5, 6) 为 IV 加密
        texts.put("/aes-noiv.m3u8", playlist("#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n",
                "n5.ts", "n6.ts"));
        // The variants are relative names, so a client must resolve them against the master's own
        // URL to reach /low.m3u8 and /high.m3u8.
        texts.put("/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n");
        texts.put("/low.m3u8", playlist("", "l0.ts", "l1.ts"));
        texts.put("/high.m3u8", playlist("", "h0.ts", "h1.ts"));
        // The type string closes its own quote and adds an attribute, so the root element gets
        // type="static" mediaPresentationDuration="PT5S".
        texts.put("/tpl.mpd", mpd("static\" mediaPresentationDuration=\"PT5S",
                "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v1\" width=\"640\" height=\"360\">"
                        + "<SegmentTemplate initialization=\"v_init.mp4\" media=\"v_$Number$.m4s\" duration=\"2\"/>"
                        + "</Representation></AdaptationSet>"));
        // Two adaptation sets, video and audio, each with an init segment and two media segments,
        // and representation ids "video1" and "audio1".
        texts.put("/list.mpd", mpd("static", segmentList("video", "vi.mp4", "v1.m4s", "v2.m4s")
                + segmentList("audio", "ai.mp4", "a1.m4s", "a2.m4s")));
        // The second argument runs the listener on a daemon thread, so it never keeps the test JVM
        // alive.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    String url(String path) {
        return "http://127.0.0.1:" + getListeningPort() + path;
    }

    /**
     * The key text goes straight after the target duration, and an empty string adds no tag. Each
     * segment gets a 2.0 s EXTINF, and the closing ENDLIST marks the playlist as VOD.
     */
    static String playlist(String key, String... segments) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + key);
        for (String segment : segments) text.append("#EXTINF:2.0,\n").append(segment).append("\n");
        return text.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * type is pasted raw between quotes, which is what lets callers append extra attributes. Every
     * manifest gets minimumUpdatePeriod PT1S and a single Period.
     */
    static String mpd(String type, String sets) {
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"" + type
                + "\" minimumUpdatePeriod=\"PT1S\"><Period>" + sets + "</Period></MPD>";
    }

    /**
     * The representation id is the content type plus "1", for example "video1".
     */
    static String segmentList(String type, String init, String... media) {
        StringBuilder text = new StringBuilder("<AdaptationSet contentType=\"" + type + "\"><Representation id=\""
                + type + "1\"><SegmentList><Initialization sourceURL=\"" + init + "\"/>");
        for (String m : media) text.append("<SegmentURL media=\"").append(m).append("\"/>");
        return text.append("</SegmentList></Representation></AdaptationSet>").toString();
    }

    /** The body served for a segment or file name: the name repeated to size bytes. */
    static byte[] data(String name, int size) {
        byte[] pattern = (name + "|").getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[size];
        // The pattern repeats and is cut at size. For example, data("a0.ts", 8) uses the 6-byte
        // pattern "a0.ts|" and yields "a0.ts|a0".
        for (int i = 0; i < size; i++) out[i] = pattern[i % pattern.length];
        return out;
    }

    /**
     * Sums the lengths first, then copies each part in argument order at the running offset.
     */
    static byte[] join(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) size += part.length;
        byte[] out = new byte[size];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    // 直播序号: 每 400 ms 加一
    private long liveSequence() {
        // Adding 1 makes the first sequence 1. For example, 1000 ms after start gives 1000/400 =
        // 2, plus 1, so 3.
        return (System.currentTimeMillis() - startTime) / 400 + 1;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Read once per request, so everything in a single response uses the same sequence.
        long seq = liveSequence();
        if (uri.equals("/live.m3u8")) {
            StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            // A three-segment window seq to seq+2, for example live3.ts, live4.ts and live5.ts
            // when seq is 3. With no ENDLIST the playlist stays live.
            for (long i = seq; i < seq + 3; i++) text.append("#EXTINF:1.0,\nlive").append(i).append(".ts\n");
            return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", text.toString());
        }
        if (uri.equals("/live.mpd")) {
            // With timescale 1 the timeline starts at t = seq seconds. The query parameter r,
            // defaulting to 2, is the DASH repeat count, so the default lists three 1-second
            // segments.
            return newFixedLengthResponse(Response.Status.OK, "application/dash+xml", mpd("dynamic",
                    "<AdaptationSet mimeType=\"video/mp4\"><Representation id=\"lv\"><SegmentTemplate timescale=\"1\""
                            + " initialization=\"init.m4s\" media=\"live$Time$.m4s\"><SegmentTimeline><S t=\"" + seq
                            + "\" d=\"1\" r=\"" + session.getParms().getOrDefault("r", "2") + "\"/></SegmentTimeline></SegmentTemplate></Representation></AdaptationSet>"));
        }
        // Fixed texts all go out as text/plain, whatever their format.
        if (texts.containsKey(uri)) {
            return newFixedLengthResponse(Response.Status.OK, "text/plain", texts.get(uri));
        }
        if (uri.equals("/key.bin")) {
            return bytes(session, KEY);
        }
        // Dropping the leading slash gives the name that picks the body and is repeated in its
        // pattern.
        String name = uri.substring(1);
        // Any name beginning with "e" is encrypted with the IV 0 to 15. PKCS5 padding turns the
        // 1000 clear bytes into 1008.
        if (name.startsWith("e")) {
            byte[] iv = new byte[16];
            for (int i = 0; i < 16; i++) iv[i] = (byte) i;
            return bytes(session, encrypt(data(name, 1000), iv));
        }
        if (name.startsWith("n")) {
            byte[] iv = new byte[16];
            // The digit after "n" becomes the last IV byte, so n5.ts uses an IV equal to sequence
            // 5 as a 128-bit big-endian number. Only one digit is read.
            iv[15] = (byte) (name.charAt(1) - '0');
            return bytes(session, encrypt(data(name, 1000), iv));
        }
        if (uri.equals("/slow.bin")) {
            // 65536 bytes at 2048 per throttled read takes 32 reads of 100 ms each, so a full
            // download lasts at least about 3.2 s.
            return bytes(session, data(name, 64 * 1024));
        }
        // file.bin is 300 KiB, which is 307200 bytes. Every other name gets 1000 bytes.
        return bytes(session, data(name, name.equals("file.bin") ? 300 * 1024 : 1000));
    }

    /**
     * AES-CBC with PKCS5 padding under KEY. The checked crypto exceptions are rethrown unchecked
     * so callers need no throws clause.
     */
    static byte[] encrypt(byte[] clear, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(clear);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Response bytes(IHTTPSession session, byte[] body) {
        // NanoHTTPD stores header names in lower case, so "range" matches any casing the client
        // sends.
        String range = session.getHeaders().get("range");
        // Throttling depends only on the path, so ranged requests for /slow.bin are slowed too.
        boolean throttle = session.getUri().equals("/slow.bin");
        if (range == null) {
            InputStream in = new ByteArrayInputStream(body);
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", throttle ? slow(in) : in, body.length);
        }
        rangeRequests.incrementAndGet();
        // The limit of -1 keeps the trailing empty string, so "bytes=100-" splits into "100" and
        // "". Without it, parts[1] would not exist for an open-ended range.
        String[] parts = range.replace("bytes=", "").split("-", -1);
        int from = Integer.parseInt(parts[0]);
        // An open end means the last byte, and a larger end is clamped. For example, with a
        // 1000-byte body, "bytes=900-1999" gives to = 999, a length of 100, and Content-Range
        // "bytes 900-999/1000".
        int to = parts[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(parts[1]));
        Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream",
                throttle ? slow(new ByteArrayInputStream(body, from, to - from + 1)) : new ByteArrayInputStream(body, from, to - from + 1), to - from + 1);
        response.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        return response;
    }

    // 每 100 ms 发送 2 KB
    private static InputStream slow(InputStream data) {
        // Single-byte reads pass straight through. Only bulk reads are delayed and capped at 2048
        // bytes.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                return data.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    // An interrupt during the delay surfaces as an IOException, the only checked
                    // exception read may throw.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return data.read(b, off, Math.min(len, 2048));
            }
        };
    }
}
