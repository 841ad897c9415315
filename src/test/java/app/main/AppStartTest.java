/*
 * Tests application start-up under Robolectric, which creates the application class named in the
 * manifest. It checks that start-up registers the download handler and the presenter and sets the
 * default thread count and the notification click class. It also checks that the stored language
 * becomes the locale, that stored key values reload on a new instance, and that an activity opened
 * before launch hands off to the launcher in a fresh task. restart builds a second application
 * over the first one's base context to stand for a process restart.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util.DownloadSettings;

import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.common.util.KeyValueUtil;
import com.velvino.component.VelvinoApplicationImpl;
import com.velvino.core.Setting;

import downloadconfig.DownloadHandlers;
import fallback.FallbackPresenter;
import garvavo.DownloadHelper;
import presenter.PresenterRegistry;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A second application instance on the same data, as after a restart. */
    private static VelvinoApplicationImpl restart() {
        Application first = RuntimeEnvironment.getApplication();
        VelvinoApplicationImpl next = new VelvinoApplicationImpl();
        // attach is not public, so it is called by reflection; binding to the first instance's
        // base context gives the new instance the same stored data before onCreate runs start-up
        // again.
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, first.getBaseContext()));
        next.onCreate();
        return next;
    }

    @Test
    public void startsFromManifestAndRegistersHandlerAndPresenter() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VelvinoApplicationImpl);
        assertTrue(DownloadHandlers.get() instanceof DownloadHelper);
        assertTrue(PresenterRegistry.get() instanceof FallbackPresenter);
        // Ten threads is the configured count when no thread number has been stored.
        assertEquals(10, DownloadHandlers.get().getDownloadConfig().threadNumber);
        // DownloadService targets its notification clicks at the class this setting names
        assertEquals("com.velvino.component.NotificationClickReceiver",
                DownloadSettings.getString(app, "download_notification_class", null));
    }

    @Test
    public void storedLanguageIsTheLocaleOfTheNextStart() {
        // BaseActivity.attachBaseContext applies this locale to every activity
        assertEquals(Locale.ENGLISH, AppBase.get(RuntimeEnvironment.getApplication()).getLocale());
        Setting.setLanguage(new Setting.Language("简体中文", "zh-CN"));
        // The locale is read at start, so only the restarted instance maps the stored zh-CN to
        // Simplified Chinese.
        assertEquals(Locale.SIMPLIFIED_CHINESE, restart().getLocale());
    }

    @Test
    public void keyValuesSurviveANewApplicationInstance() {
        // Values written through KeyValueUtil before the restart replace the default thread count
        // of 10 and the live auto-end flag in the reloaded download config.
        KeyValueUtil.put("M3U8_Thread_Number", 4);
        KeyValueUtil.put("M3U8_Live_AutoEnd", false);
        restart();
        assertEquals(4, DownloadHandlers.get().getDownloadConfig().threadNumber);
        assertEquals(false, DownloadHandlers.get().getDownloadConfig().liveAutoEnd);
    }

    @Test
    public void anActivityOpenedBeforeLaunchStartsTheLauncherInAFreshTask() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "com.velvino.main.MainActivity");
        // The launcher is registered with its MAIN/LAUNCHER filter so the page has an activity to
        // hand off to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Only create is run: the host built with no intent already finishes and starts the
        // launcher at that stage.
        Activity page = Robolectric.buildActivity(ProxyHostActivity.class).create().get();
        assertTrue(page.isFinishing());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(launcher, next.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask keeps only the two flags under test, so any other flags on the intent do not
        // affect the check.
        assertEquals(flags, next.getFlags() & flags);
    }
}
