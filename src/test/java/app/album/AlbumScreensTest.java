/*
 * Robolectric tests of the album settings, about and pro-version screens, each opened through its
 * static opener from ScreenTest's caller activity and then driven by clicks. They check that the
 * about row shows the version text and that the clear-cache row empties the cache directory but
 * keeps history and cookies. They also check that AlbumConfig.clear removes history and cookies
 * when its options ask, and that the pro-version button starts a view intent for a store details
 * page.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.velvino.R;
import com.velvino.entity.History;

import activitybase.BaseActivity;
import album.AlbumConfig;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlbumScreensTest extends ScreenTest {

    @Test
    public void settingsOpenAbout() {
        SettingsActivity.openSettings(caller);
        // started() builds the screen from the last intent the caller fired, so it has to follow
        // openSettings.
        BaseActivity settings = started();
        ((android.view.View) settings.findViewById(R.id.album_about_row)).performClick();
        BaseActivity about = started();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void settingsClearCache() throws Exception {
        File cached = new File(app.getCacheDir(), "page.html");
        // createNewFile returns false for a file that already exists, so this also proves the
        // cache starts without it.
        assertTrue(cached.createNewFile());
        History.addHistory("kept", "https://kept.example/");
        CookieManager.getInstance().setCookie("https://kept.example/", "a=1");
        SettingsActivity.openSettings(caller);
        BaseActivity settings = started();
        ((android.view.View) settings.findViewById(R.id.album_clear_cache_row)).performClick();
        assertFalse(cached.exists());
        // The cache directory itself must survive; only its contents are removed.
        assertTrue(app.getCacheDir().isDirectory());
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // the settings clear only the cache: history and cookies stay
        assertEquals(1, History.getHistory(10, "").size());
        assertEquals("a=1", CookieManager.getInstance().getCookie("https://kept.example/"));
    }

    @Test
    public void albumConfigClearsWhatItIsAsked() {
        History.addHistory("gone", "https://gone.example/");
        CookieManager.getInstance().setCookie("https://gone.example/", "a=1");
        AlbumConfig.Options options = new AlbumConfig.Options();
        // A chained assignment sets all four clear flags to true at once.
        options.clearHistory = options.clearCookies = options.clearFormData = options.clearStorage = true;
        AlbumConfig.clear(caller, options);
        assertTrue(History.getHistory(10, "").isEmpty());
        // CookieManager.getCookie returns null once no cookie is left for the URL.
        assertNull(CookieManager.getInstance().getCookie("https://gone.example/"));
    }

    @Test
    public void proVersionOpensTheStorePage() {
        ProVersionActivity.openProVersion(caller);
        BaseActivity pro = started();
        ((android.view.View) pro.findViewById(R.id.album_go_to_play)).performClick();
        // The store intent is started by the pro screen itself, so it is read from that screen's
        // shadow rather than from caller.
        Intent store = shadowOf(pro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the tail of the data URI is checked, which leaves the scheme and host free.
        assertTrue(store.getDataString().endsWith("details?id=com.valretro.velvino.pro"));
    }
}
