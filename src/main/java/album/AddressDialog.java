package album;

import android.net.Uri;

import com.valretro.common.util.KeyValueUtil;

import activitybase.BaseActivity;
import app.util.DialogUtils;

import java.util.function.Consumer;

/**
 * The address bar. An address loads as it is, with "http://" before it when it has no scheme;
 * words become a search URL of the engine chosen on the start page ("SearchEngine": Google or Bing).
 */
public final class AddressDialog {

    public static void show(BaseActivity activity, String currentUrl, Consumer<String> callback) {
        DialogUtils.showInputDialog(activity, "Search or type URL", currentUrl, new DialogUtils.InputCallback() {
            @Override
            public void onResult(boolean confirmed, String value) {
                if (confirmed) callback.accept(toUrl(value.trim()));
            }
        });
    }

    /**
     * Text with a scheme, or one word with a dot in it, is an address.
     */
    public static String toUrl(String text) {
        if (text.contains("://")) return text;
        if (text.contains(".") && !text.matches(".*\\s.*")) return "http://" + text;
        String engine = KeyValueUtil.getString("SearchEngine", "Google");
        String search = "Bing".equals(engine) ? "https://www.bing.com/search?q=" : "https://www.google.com/search?q=";
        return search + Uri.encode(text);
    }
}
