/*
 * Provides download settings, AES segment decryption, live-stream checks and two small UI hooks
 * through the DownloadHandler interface. getDownloadConfig reads its settings from the key-value
 * store on every call. The thread-count dialog writes to the same key, so later configs pick up
 * the new count. decryptFile loads a segment and a key file stored beside it, works out the IV,
 * and passes everything to decryptAes before writing the plain bytes to destFile. The two live
 * checks hand the URL to the functions given to the constructor.
 */
package garvavo;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.util.KeyValueUtil;
import com.valretro.download.m3u8.ExtXKey;

import app.util.DialogUtils;
import app.util.StringUtils;

import downloadconfig.DownloadConfig;
import downloadconfig.DownloadHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class DownloadHelper implements DownloadHandler {

    /**
     * These functions decide from a URL whether it is a live FLV or a live TS stream. They are
     * applied exactly as given, so the instance must be built with non-null functions.
     */
    private Function<String, Boolean> flvChecker;
    private Function<String, Boolean> tsChecker;

    public DownloadHelper(Function<String, Boolean> flvChecker, Function<String, Boolean> tsChecker) {
        this.flvChecker = flvChecker;
        this.tsChecker = tsChecker;
    }


    @Override
    public DownloadConfig getDownloadConfig() {
        // Each call builds a new config, so a caller can change the one it gets without affecting
        // later calls.
        DownloadConfig config = new DownloadConfig();
        config.enabled = true;
        // The defaults, 10 threads and auto-end on, hold until values are saved;
        // showThreadCountDialog stores the thread count under this same key.
        config.threadNumber = KeyValueUtil.getInt("M3U8_Thread_Number", 10);
        config.liveAutoEnd = KeyValueUtil.getBoolean("M3U8_Live_AutoEnd", true);
        return config;
    }

    /**
     * A source that is missing, is not a regular file or is empty is skipped without notice, and
     * destFile is left untouched. The whole segment is held in memory and decrypted in a single
     * doFinal call.
     */
    @Override
    public void decryptFile(File srcFile, File destFile, ExtXKey key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (!srcFile.exists() || !srcFile.isFile() || srcFile.length() <= 0) {
            return;
        }
        String iv = key.IV;
        // M3U8Task gives a key without IV its segment's media sequence number as IV; all zero is
        // left only for a key that reaches here without one
        byte[] ivBytes = new byte[]{0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00};
        // A hex IV such as "0x0A1B…" loses its "0x" before conversion; every occurrence is
        // removed, not just a prefix. Thirty-two hex digits give the 16 bytes that AES-CBC needs.
        if (!StringUtils.isEmpty(iv)) {
            ivBytes = hexToBytes(iv.replace("0x", ""));
        }

        // The key is read from the segment's own directory, from a file named by the MD5 of the
        // key URI plus ".key". Each distinct key URI therefore maps to one file there.
        String keyFile = srcFile.getParent() + "/" + StringUtils.md5(key.URI) + ".key";
        byte[] keyBytes = null;
        if (new File(keyFile).exists()) {
            keyBytes = FileUtils.readFileToByteArray(new File(keyFile));
        }

        byte[] fileBytes = FileUtils.readFileToByteArray(srcFile);
        byte[] result = decryptAes(fileBytes, keyBytes, ivBytes);
        // try-with-resources closes the stream even when the write fails, and an existing destFile
        // is overwritten.
        try (OutputStream os = new FileOutputStream(destFile)) {
            IOUtils.write(result, os);
        }
    }

    /**
     * Decrypts the full buffer with AES in CBC mode. The input length must be a multiple of 16
     * bytes and the final padding must be valid, otherwise doFinal throws
     * IllegalBlockSizeException or BadPaddingException. A 16-, 24- or 32-byte key selects AES-128,
     * 192 or 256.
     */
    private static byte[] decryptAes(byte[] content, byte[] key, byte[] iv) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");//"算法/模式/补码方式"
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(content);
    }

    /**
     * Turns each pair of hex digits into one byte; for example, "0A1B" becomes {10, 27}. Null or
     * odd-length input gives null, and a pair that is not hex makes parseInt throw
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String hexStr) {
        if (hexStr == null) {
            return null;
        }
        if ((hexStr.length() % 2) == 1) {
            return null;
        }
        byte[] result = new byte[hexStr.length() / 2];
        int j = 0;
        for (int i = 0; i != result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexStr.substring(j, j + 2), 16);
            j = j + 2;
        }
        return result;
    }

    /**
     * Both live checks only pass the URL to the constructor's functions; NewTaskActivity uses them
     * to label the URL being typed.
     */
    @Override
    public boolean isFlvLive(String url) {
        return flvChecker.apply(url);
    }

    @Override
    public boolean isTsLive(String url) {
        return tsChecker.apply(url);
    }

    /**
     * Shows the editable headers field and hides the read-only text, both looked up in the given
     * activity's layout.
     */
    @Override
    public void showTextInput(Activity activity) {
        EditText text = activity.findViewById(ViewIds.headersInput);
        TextView textView = activity.findViewById(ViewIds.headersText);
        text.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
    }

    @Override
    public void showThreadCountDialog(Activity activity, Consumer<Integer> callback) {
        // The dialog is prefilled with the stored count, and onReady limits its field to numeric
        // input.
        DialogUtils.showInputDialog(activity, "number of download thread", "" + getDownloadConfig().threadNumber, new DialogUtils.InputCallback() {
            @Override
            public void onResult(boolean confirm, String input) {
                if (confirm) {
                    try {
                        // Input that is not numeric or does not fit an int throws
                        // NumberFormatException and shows the toast. Zero or negative numbers are
                        // dropped without any message, and the callback runs only after a positive
                        // value has been stored.
                        int number = Integer.parseInt(input);
                        if (number > 0) {
                            KeyValueUtil.put("M3U8_Thread_Number", number);
                            callback.accept(number);
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, "error number", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onReady(EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        });
    }
}
