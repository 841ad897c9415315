package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import activitybase.BaseApplication;

import com.velvino.core.Setting;

import java.util.Locale;

/**
 * The application base: the language chosen in the settings, the launcher, and the pro gate.
 */
public abstract class AppBase extends BaseApplication {

    public static AppBase get(Context context) {
        return (AppBase) context.getApplicationContext();
    }

    /**
     * The language stored by Setting.setLanguage. Activities apply it in attachBaseContext, and it
     * is read for each of them, so the restart after a change already shows the new language.
     */
    @Override
    public Locale getLocale() {
        locale = Locale.forLanguageTag(Setting.getLanguage().lan);
        return locale;
    }

    /**
     * Called by the launcher before its super.onCreate, so that BaseActivity lets it through.
     */
    public void init() {
        markLaunched();
    }

    /**
     * The activity the manifest declares as the launcher.
     */
    @Override
    public Class<? extends Activity> getLauncherClass() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The Play licensing public key. None is shipped with the source.
     */
    public String getLicenseKey() {
        return "YOUR_LICENSE_KEY";
    }

    /**
     * This build is the free version.
     */
    public boolean isProVersion() {
        return false;
    }

    /**
     * Runs the action only in the pro version; otherwise says that it needs it.
     */
    public void runIfPro(Runnable action) {
        if (isProVersion()) {
            action.run();
        } else {
            Toast.makeText(this, "Only available in the Pro version", Toast.LENGTH_SHORT).show();
        }
    }
}
