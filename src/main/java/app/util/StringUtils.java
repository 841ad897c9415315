/*
 * String helpers: null-safe comparison and emptiness checks, human-readable sizes and durations,
 * URL resolution and file names, MD5 hex digests and URL encoding. md5 and urlEncode serve the
 * request code for signing, cache keys and query strings.
 */
package app.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Date;

public class StringUtils {
    public StringUtils() {
    }

    /**
     * 安全的字符串相等,避免 NullPointException
     * @param first 参数0
     * @param second 参数1
     * @return 是否字符串相等
     */
    public static boolean safeEquals(String first, String second) {
        if (first == null && second == null) {
            return true;
        } else if (first == null && second != null) {
            return false;
        } else if (first != null && second == null) {
            return false;
        } else {
            return first.equals(second);
        }
    }

    /**
     * Thresholds are strict, so exactly 1024 bytes prints 1024B. KB truncates, so 1536 gives 1KB.
     * MB and GB keep one decimal and drop a trailing .0, so 1572864 gives 1.5MB and 2097152 gives
     * 2MB.
     */
    public static String formatSize(long bytes) {
        double size = bytes;
        DecimalFormat format;
        String text;
        if (size > 1.073741824E9D) {
            format = new DecimalFormat("0.0");
            text = format.format(size / 1024.0D / 1024.0D / 1024.0D);
            if (text.endsWith(".0")) {
                text = text.substring(0, text.length() - 2);
            }

            return text + "GB";
        } else if (size > 1048576.0D) {
            format = new DecimalFormat("0.0");
            text = format.format(size / 1024.0D / 1024.0D);
            if (text.endsWith(".0")) {
                text = text.substring(0, text.length() - 2);
            }

            return text + "MB";
        } else if (size > 1024.0D) {
            return (int)(size / 1024.0D) + "KB";
        } else {
            return (int)size + "B";
        }
    }

    /**
     * Adds the duration to a fixed midnight, prints the clock time and drops a zero hour: 65000 ms
     * gives 00:01:05, then 01:05. The pattern has no day field, so days are not shown.
     */
    public static String formatTime(long millis) {
        String base = "2000-01-01 00:00:00";
        Date baseDate = DateUtils.parseDate(base, "yyyy-MM-dd HH:mm:ss");
        long baseTime = baseDate.getTime();
        String text = DateUtils.formatDate(baseTime + millis, "HH:mm:ss");
        if (text.startsWith("00:")) {
            text = text.substring(3);
        }

        return text;
    }

    public static String resolveUrl(String baseUrl, String path) {
        if (isEmpty(path)) {
            return null;
        } else if (isEmpty(baseUrl)) {
            return path;
        } else {
            String base = baseUrl.trim();
            String target = path.trim();
            if (target.startsWith("http")) {
                return target;
            } else {
                String portPart = "";
                Uri uri = ContentQueryUtils.parseUri(base);
                if (target.startsWith("/")) {
                    int port = uri.getPort();
                    // getPort gives -1 when the base has no explicit port, so no :port is added.
                    if (port > 0) {
                        portPart = ":" + port;
                    }

                    return uri.getScheme() + "://" + uri.getHost() + portPart + target;
                } else {
                    int port = uri.getPort();
                    if (port > 0) {
                        portPart = ":" + port;
                    }

                    // A base without a path resolves from the root, as "/".
                    String full = uri.getScheme() + "://" + uri.getHost() + portPart + (isEmpty(uri.getPath()) ? "/" : uri.getPath());
                    int lastSlash = full.lastIndexOf("/");
                    full = full.substring(0, lastSlash);
                    return full + "/" + target;
                }
            }
        }
    }

    /**
     * Returns the last path segment, without query or fragment; split drops trailing empty parts,
     * so /a/b/ gives b.
     */
    public static String getFileName(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String[] segments = path.split("/");
        return segments[segments.length - 1];
    }

    /**
     * 判断字符串是否为Null、或者空
     * @param text 字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        } else {
            return url.startsWith("http://") || url.startsWith("https://");
        }
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes; bytes below 0x10 get a
     * leading zero, so 0x0a becomes 0a.
     */
    public static String md5(String str) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // won't reach here
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            // won't reach here
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Uses form encoding, so a space becomes + rather than %20. On an encoding failure the text is
     * returned unencoded.
     */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }
}
