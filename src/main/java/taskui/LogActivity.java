/*
 * Shows the text of the log file in a task's download directory and can copy that text to the
 * clipboard. start passes the directory string as an intent extra, and onCreate reads it back.
 */
package taskui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.proxy.ProxyActivity;

import app.util.NetUtils;

import garvavo.Layouts;
import garvavo.ViewIds;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class LogActivity extends ProxyActivity {

    private TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(Layouts.activityLog);
        logView = findView(ViewIds.logText, TextView.class);
        try {
            // The directory is joined to "log" directly, so it must end with a separator;
            // TaskDetailActivity passes one ending in "/". A missing file only shows a toast, and
            // read errors are only printed, so the view stays empty in both cases.
            File file = new File(getIntent().getStringExtra("downloadDir") + "log");
            if (file.exists()) {
                String text = FileUtils.readFileToString(file, "utf-8");
                logView.setText(text);
            } else {
                Toast.makeText(getContext(), "log file not exists", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies whatever the view currently holds, which is empty if the file was not read.
     */
    public void copy(View view) {
        NetUtils.copyToClipboard(getContext(), logView.getText().toString());
        Toast.makeText(getContext(), "copy to clipboard", Toast.LENGTH_SHORT).show();
    }

    public static void start(Context ctx, String downloadDir) {
        Intent intent = ProxyActivity.createIntent(ctx, LogActivity.class);
        intent.putExtra("downloadDir", downloadDir);
        ctx.startActivity(intent);
    }
}
