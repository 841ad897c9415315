/*
 * Shows a bottom sheet for shifting subtitle timing in 100 ms steps. On confirm it writes a
 * re-timed copy of the subtitle to an app file and passes that file's URI to the caller's
 * callback. The current delay lives as a Long in the delay text view's tag: it is set to 0 when
 * the sheet opens and read by the step and save handlers.
 */
package com.valretro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import activitybase.BaseActivity;

import player.Layouts;
import app.player.view.SubtitleFile;
import player.ViewIds;
import app.util.DialogUtils;
import app.util.FileUtils2;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

public class SubtitleDelayDialog {

    private BaseActivity hostActivity;
    private Uri subtitleUri;

    public SubtitleDelayDialog(BaseActivity activity, Uri subtitleUri) {
        hostActivity = activity;
        this.subtitleUri = subtitleUri;
    }


    private static void decreaseDelay(TextView delayText, View view) {
        // The tag holds a Long, which the cast unboxes. Two increases from 0 give 200ms, and a
        // decrease after that gives 100ms.
        long delay = (long) delayText.getTag();
        delay -= 100;
        delayText.setTag(delay);
        delayText.setText(delay + "ms");
    }

    private static void increaseDelay(TextView delayText, View view) {
        long delay = (long) delayText.getTag();
        delay += 100;
        delayText.setTag(delay);
        delayText.setText(delay + "ms");
    }

    private static void dismissDialog(Dialog dialog, View view) {
        DialogUtils.dismissDialog(dialog);
    }

    private void saveAdjustedSubtitle(TextView delayText, Consumer<Uri> callback, Dialog dialog, View view) {
        try {
            // 读取延迟
            long delay = (long) delayText.getTag();
            // 解析字幕文件
            SubtitleFile subtitleFile = SubtitleFile.parse(hostActivity, subtitleUri);
            // The delay becomes the subtitle's offset, and the shifted text is what gets written.
            subtitleFile.setOffset(delay);

            // 保存字幕文件
            File adjustedFile = hostActivity.getFileStreamPath("subtitle");
            FileUtils2.prepareFile(adjustedFile);
            // Every confirm uses the same file name, and append is false, so each save replaces
            // the previous adjusted copy.
            FileUtils.writeStringToFile(adjustedFile, subtitleFile.toString(), "utf-8", false);
            callback.accept(Uri.fromFile(adjustedFile));
            DialogUtils.dismissDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(hostActivity, "parse subtitle error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void show(Consumer<Uri> callback) {

        if (subtitleUri == null) {
            Toast.makeText(hostActivity, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }

        Dialog dialog = DialogUtils.createBottomSheet(hostActivity, Layouts.dialogSubtitleDelay);
        DialogUtils.showDialog(dialog);

        View layout = dialog.getWindow().getDecorView().getRootView();
        TextView delayText = layout.findViewById(ViewIds.delayText);
        // Seeds the delay as a Long; an Integer tag would make the (long) casts in the handlers
        // throw.
        delayText.setTag(0L);


        layout.findViewById(ViewIds.decreaseDelay).setOnClickListener(v -> {
            decreaseDelay(delayText, v);
        });

        layout.findViewById(ViewIds.increaseDelay).setOnClickListener(v -> {
            increaseDelay(delayText, v);
        });

        layout.findViewById(ViewIds.cancel).setOnClickListener(v -> {
            dismissDialog(dialog, v);
        });

        layout.findViewById(ViewIds.confirm).setOnClickListener(v -> {
            saveAdjustedSubtitle(delayText, callback, dialog, v);
        });

    }

}
