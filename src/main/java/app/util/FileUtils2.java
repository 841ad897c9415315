/*
 * Static helpers for files and content Uris, plus MIME lookups through MimeTypeMap. Uri input goes
 * through readBytes, which loads the whole stream into memory, and both readText and detectCharset
 * build on it. detectCharset only names a charset, and that name can be passed to
 * readText(context, uri, charset) to decode the text. prepareFile clears a path before a writer
 * fills it. closeQuietly closes the streams of both the reader and the copier.
 */
package app.util;

import android.content.Context;
import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * 文件与 Uri 的读写工具
 */
public class FileUtils2 {

    /**
     * 由文件名或 "*.ext" 取 MIME 类型，未知为 null
     */
    public static String getMimeType(String name) {
        if (name == null) {
            return null;
        }
        // With no dot, lastIndexOf gives -1, so the whole name is taken as the extension; "*.MP4"
        // becomes "mp4".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /**
     * 带点的后缀，如 ".mp4"，未知为 null
     */
    public static String getExtensionFromMimeType(String mimeType) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // MimeTypeMap gives the bare extension, e.g. "mp4" for "video/mp4", so the dot is added
        // here.
        return ext == null ? null : "." + ext;
    }

    public static File toFile(String path) {
        return new File(path);
    }

    /**
     * 删除文件或整个目录
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles is null for a plain file, so only directories recurse. Children go first
        // because a directory must be empty to delete, and a failed child is not reported.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The result covers only this top-level delete.
        return file.delete();
    }

    /**
     * 建好父目录并删掉旧文件，供随后写入
     */
    public static void prepareFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("can not create " + parent);
        }
        // Removes whatever sits at the path, even a whole directory. For a missing file this
        // returns false, which is ignored.
        deleteFile(file);
    }

    private static byte[] readBytes(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("can not open " + uri);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            closeQuietly(in);
        }
    }

    public static String readText(Context context, Uri uri) throws IOException {
        return readText(context, uri, "UTF-8");
    }

    public static String readText(Context context, Uri uri, String charset) throws IOException {
        // The whole content is decoded at once. An unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        String text = new String(readBytes(context, uri), charset);
        // 去掉 BOM
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /**
     * 按 BOM 判断，否则能按 UTF-8 解码就是 UTF-8，再否则由 CharsetDetector 猜，并列时取 GB18030
     */
    public static String detectCharset(Context context, Uri uri) throws IOException {
        byte[] data = readBytes(context, uri);
        // Only the UTF-16 byte order marks are checked here; data starting with a UTF-8 BOM passes
        // the strict UTF-8 decode below.
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFE && (data[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        try {
            // A fresh decoder reports malformed input as CharacterCodingException instead of
            // replacing it. Reaching the return therefore means every byte is valid UTF-8, and
            // empty data also counts as UTF-8.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            // 短文本常猜不出高下：GB18030（GBK 的超集）并列最可能时就取它
            CharsetMatch[] matches = new CharsetDetector().setText(data).detectAll();
            for (CharsetMatch match : matches) {
                // matches[0] has the highest confidence. If Big5 and GB18030 both score 40,
                // GB18030 is returned even when Big5 is listed first.
                if (match.getConfidence() == matches[0].getConfidence() && "GB18030".equals(match.getName())) {
                    return match.getName();
                }
            }
            return matches[0].getName();
        }
    }

    /**
     * 把文件复制到 Uri，progress 可为 null，收到已复制的字节数
     */
    public static void copyFileToUri(Context context, File file, Uri uri, Consumer<Long> progress) throws IOException {
        // Both start null so the finally can close whichever streams were actually opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = context.getContentResolver().openOutputStream(uri);
            if (out == null) {
                throw new IOException("can not open " + uri);
            }
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
                if (progress != null) {
                    // progress gets the running total after each chunk: a 20000-byte file reports
                    // 8192, 16384, then 20000.
                    progress.accept(total);
                }
            }
            out.flush();
        } finally {
            closeQuietly(in, out);
        }
    }

    /**
     * Null entries are skipped, and a failing close is only printed, so the remaining closeables
     * still get closed.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
