/*
 * Small Android helpers for orientation, night mode and brightness, clipboard access, the device's
 * IPv4 address, and launching other apps. Each of openUrl, openAppMarket, shareText, sendEmail and
 * openFile builds an Intent and hands it to the private startActivity. That method adds the
 * new-task flag for non-Activity contexts and swallows a missing handler, so none of them report
 * failure. copyText, openAppStore, openPlayStore and getCpuInfo only delegate to another method.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 设备、剪贴板、网络与外部跳转的小工具。同一件事的几个名字共用一个实现。
 */
public class NetUtils {

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isNightMode(Context context) {
        // uiMode packs several fields; the mask keeps only the night bits, so the UI mode type is
        // ignored.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void copyText(Context context, String text) {
        copyToClipboard(context, text);
    }

    /**
     * 剪贴板为空时返回空串
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        // Only the first item is read. coerceToText turns a Uri or Intent item into text, and a
        // null result becomes an empty string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /**
     * 第一个非回环的 IPv4 地址，没有则为 127.0.0.1
     */
    public static String getLocalIpAddress(Context context) {
        // the address of the Wi-Fi connection, which the renderers on the same network reach
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi address is an int with the first octet in the lowest byte; 0 means no address,
        // or no Wi-Fi service.
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip != 0) {
            // For example, 0x0101A8C0 gives 192.168.1.1. The 0xff mask also drops the sign bits
            // that >> carries down from the top byte.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }
        try {
            // Interfaces are scanned in enumeration order and the first non-loopback IPv4 address
            // wins, so IPv6 addresses are skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces falls through to the loopback default.
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    private static void startActivity(Context context, Intent intent) {
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK; Android throws otherwise.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, nothing happens beyond printing the trace.
            e.printStackTrace();
        }
    }

    public static void openUrl(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 打开应用市场的详情页，市场不在时打开网页版
     */
    public static void openAppMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // A null resolution means no installed app handles market: links, so the same intent is
        // pointed at the web page instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        startActivity(context, intent);
    }

    public static void openAppStore(Context context, String packageName) {
        openAppMarket(context, packageName);
    }

    public static void openPlayStore(Context context, String packageName) {
        openAppMarket(context, packageName);
    }

    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser wraps the send intent so the user picks the target app, with title shown
        // above the list.
        startActivity(context, Intent.createChooser(intent, title));
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        // The address is given both in the mailto Uri and as EXTRA_EMAIL.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(context, intent);
    }

    /**
     * 用系统里能处理该类型的应用打开文件
     */
    public static void openFile(Context context, Uri uri, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes from the file name, not from the Uri, and is null for an unknown
        // extension. The read grant lets the receiving app open a content Uri.
        intent.setDataAndType(uri, FileUtils2.getMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, intent);
    }

    public static void openFile(Context context, String path) {
        File file = new File(path);
        openFile(context, Uri.fromFile(file), file);
    }

    /**
     * 回到启动页，清空现有任务栈
     */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK drops every activity in the task before the launch
            // activity starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        // The activity finishes even when the package has no launch intent.
        activity.finish();
    }

    public static String getCpuAbi() {
        // SUPPORTED_ABIS lists the preferred ABI first; an empty list gives an empty string.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getCpuInfo() {
        return getCpuAbi();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 系统亮度 0..255
     */
    public static int getBrightness(Context context) {
        // 125 is returned when the setting is missing.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
    }

    /**
     * 只改当前窗口的亮度 0..255
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The value is clamped to 0..255, then scaled to the window's 0..1 range: 128 gives about
        // 0.502, 300 gives 1.0 and -5 gives 0.
        lp.screenBrightness = Math.max(0, Math.min(255, brightness)) / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
