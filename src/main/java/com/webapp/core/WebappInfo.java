package com.webapp.core;

import android.content.Context;
import android.net.Uri;

import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.thindownload.DownloadRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Webapp信息
 */
public class WebappInfo implements Serializable {
    /**
     * The host of the webapp URL, which is also the base name of the remote zip.
     */
    public String name;
    /**
     * Absolute path of webapp.zip; its parent directory is where the app is unpacked.
     */
    protected String localAppPath;

    /**
     * 通过url构造应用信息, url格式:webapp://name/html
     */
    public static WebappInfo fromWebappUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String name = uri.getHost();
        if ("webapp".equals(scheme)) {
            WebappInfo info = new WebappInfo();
            info.name = name;
            info.localAppPath = new File(context.getFilesDir() + "/webapp/" + name + "/webapp.zip").getAbsolutePath();
            return info;
        } else {
            return null;
        }
    }

    /**
     * 解压文件
     */
    private static void unZipFile(String zipPath, String descDir) throws IOException {
        // Entries are read in order. A directory entry has its trailing slash cut before its
        // folder is made, and each file entry is copied from the stream until read returns -1 at
        // that entry's end.
        try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry zipEntry;
            String szName;

            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = entryFile(descDir, szName);
                    folder.mkdirs();
                } else {
                    File file = entryFile(descDir, szName);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    // 获取文件的输出流
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        int len;
                        byte[] buffer = new byte[1024];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so a name with .. or a link cannot place a file outside descDir;
     * for example ../x resolves above the base, throws, and stops the unzip.
     */
    private static File entryFile(String descDir, String szName) throws IOException {
        String basePath = new File(descDir).getCanonicalPath();
        File file = new File(descDir + File.separator + szName);
        String path = file.getCanonicalPath();
        if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
            throw new IOException("zip entry outside target dir: " + szName);
        }
        return file;
    }

    /**
     * 下载应用, 并解压到指定目录data/生成一个[app_name]的文件夹
     */
    public void download(final Context context, final DownloadUtil.Callback callback) {
        //下载
        final File appFile = getAppFile(context);//下载下来的应用文件为zip文件
        final File webappDir = appFile.getParentFile();
        // The whole app directory, with the old archive and the unpacked files, is deleted first
        // so no file from an earlier download remains.
        if (webappDir.exists()) {
            FileUtil.delete(webappDir);
        }
        webappDir.mkdirs();
        String appUrl = AppConfig.getInstance().getPackageJsonUrl().replace("package.json", "") +
                name + ".zip";
        DownloadUtil.download(context, appUrl, null, appFile.getAbsolutePath(), true, true, new DownloadUtil.Callback() {
            @Override
            public void onFailure(int code, String error) {
                callback.onFailure(code, error);
            }

            @Override
            public void onSuccess(DownloadRequest request) {
                //解压文件
                try {
                    // Success is reported only after unpacking; any unpack failure, including an
                    // entry outside the directory, is reported as code 503.
                    unZipFile(appFile.getAbsolutePath(), webappDir.getAbsolutePath());
                    callback.onSuccess(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(503, "unzip error");
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long downloadedBytes, long totalBytes, int progress) {
                callback.onProgress(downloadedBytes, totalBytes, progress);
            }
        });
    }

    /**
     * Returns the archive path as a File; the activity checks exists() on it to decide whether a
     * download is needed.
     */
    public File getAppFile(Context context) {
        return new File(localAppPath);
    }
}
