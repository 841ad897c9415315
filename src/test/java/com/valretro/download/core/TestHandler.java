package com.valretro.download.core;

import android.app.Activity;

import com.valretro.download.m3u8.ExtXKey;

import java.io.File;
import java.util.function.Consumer;

import app.util.StringUtils;
import downloadconfig.DownloadConfig;
import downloadconfig.DownloadHandler;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/** TEMPORARY until garvavo.DownloadHelper compiles. */
class TestHandler implements DownloadHandler {
    public DownloadConfig getDownloadConfig() {
        DownloadConfig c = new DownloadConfig();
        c.threadNumber = 10;
        c.liveAutoEnd = true;
        return c;
    }

    public void decryptFile(File src, File dest, ExtXKey key) throws Exception {
        byte[] k = FileUtils.readFileToByteArray(new File(src.getParent() + "/" + StringUtils.md5(key.URI) + ".key"));
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) iv[i] = (byte) i;
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        FileUtils.writeByteArrayToFile(dest, c.doFinal(FileUtils.readFileToByteArray(src)));
    }

    public boolean isFlvLive(String url) { return false; }
    public boolean isTsLive(String url) { return false; }
    public void showTextInput(Activity activity) { }
    public void showThreadCountDialog(Activity activity, Consumer<Integer> callback) { }
}
