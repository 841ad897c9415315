package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    /**
     * @param zipFileString  ZIP的名称
     * @param outPathString  要解压缩路径
     */
    public static void unzip(String zipFileString, String outPathString) throws IOException {
        // Extracts every entry under outPathString. Entries are handled in archive order.
        try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString))) {
            ZipEntry zipEntry;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                String szName = zipEntry.getName();
                // Entries whose resolved path does not lie inside outPathString are skipped.
                // outPathString must already be canonical, or every entry is skipped.
                if (!new File(outPathString, szName).getCanonicalPath().startsWith(outPathString + File.separator))
                    continue;
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    String folderName;
                    // Directory entry names end in "/", so the last character is dropped: "img/"
                    // becomes "img".
                    folderName = szName.substring(0, szName.length() - 1);
                    new File(outPathString + File.separator + folderName).mkdirs();
                    continue;
                }

                File file = new File(outPathString + File.separator + szName);
                // The parent folder is created here when no directory entry came before the file.
                file.getParentFile().mkdirs();
                file.createNewFile();
                //获取文件的输出流
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive.
                    byte[] buffer = new byte[1024];

                    //读取（字节）字节到缓冲区
                    while ((len = inZip.read(buffer)) != -1) {
                        //从缓冲区（0）位置写入（字节）字节
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                }
            }
        }
    }
}
