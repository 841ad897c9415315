/*
 * Handles taps on notifications by the "action" extra: "DownloadContent" relaunches the main
 * screen, and "DownloadComplete" opens the downloaded file given by the "uri" and "fileName"
 * extras. A missing, empty or unknown action does nothing.
 */
package com.velvino.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velvino.main.MainActivity;

import app.util.StringUtils;
import app.util.NetUtils;
import app.util.FileUtils2;

public final class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("action");
        if (StringUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "DownloadContent":
                MainActivity.relaunch(context);
                break;
            case "DownloadComplete":
                // 完成通知：点击直接打开文件
                try {
                    String uri = intent.getStringExtra("uri");
                    String fileName = intent.getStringExtra("fileName");

                    // Both extras must be non-empty, or the tap is ignored. Any exception from
                    // parsing or opening is printed and swallowed, so the receiver still returns
                    // normally.
                    if (!StringUtils.isEmpty(uri) && !StringUtils.isEmpty(fileName)) {
                        NetUtils.openFile(context, Uri.parse(uri), FileUtils2.toFile(fileName));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
