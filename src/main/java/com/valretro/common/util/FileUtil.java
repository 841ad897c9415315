package com.valretro.common.util;

import java.io.File;

import app.util.FileUtils2;

/**
 * The common library's name for FileUtils2.deleteFile: a file, or a folder with all it holds.
 */
public final class FileUtil {

    public static boolean delete(File file) {
        return FileUtils2.deleteFile(file);
    }
}
