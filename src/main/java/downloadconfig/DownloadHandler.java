package downloadconfig;

import android.app.Activity;

import com.valretro.download.m3u8.ExtXKey;

import java.io.File;
import java.util.function.Consumer;

/**
 * What the application supplies to the download engine: its settings, segment decryption, live
 * stream detection and two pieces of the new-task and settings screens.
 */
public interface DownloadHandler {

    DownloadConfig getDownloadConfig();

    void decryptFile(File srcFile, File destFile, ExtXKey key) throws Exception;

    boolean isFlvLive(String url);

    boolean isTsLive(String url);

    void showTextInput(Activity activity);

    void showThreadCountDialog(Activity activity, Consumer<Integer> callback);
}
