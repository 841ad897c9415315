package start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.valretro.common.util.KeyValueUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;
import app.web.ApiRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README.md): Robolectric creates the application class that the manifest
 * names, starts the activity given as -Dactivity (default: the launcher), brings it to resumed and
 * prints the visible texts of every window it shows: the activity's, and any dialog's or popup's.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.velvino.main.MainActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String text = System.getProperty("text");
        if (text != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
        if (System.getProperty("api") != null) {
            // -Dapi starts the stand-in API server (with the config file -DapiConfig=..., or {}) and
            // points the app at it
            String file = System.getProperty("apiConfig");
            String config = file == null ? "{}" : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), "UTF-8");
            KeyValueUtil.put(ApiRequest.SERVER_KEY, new ApiServer(config).begin().getUrl());
        }
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + name + (activity.isFinishing() ? " (finishing)" : " (resumed)"));
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String window : windows.getViewRootNames()) {
            System.out.println("-- window " + window);
            print(windows.getRootView(window));
        }
    }

    private static void print(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) shown = ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) System.out.println(shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
