/*
 * Checks that choosing a language stores it and restarts the app at its launcher activity with the
 * task cleared. A launcher component with a MAIN/LAUNCHER filter is registered with the shadow
 * package manager first. That gives the restart intent an activity to name, and the test compares
 * the restart intent against that component.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.valretro.juicer.view.JListView;
import com.velvino.R;
import com.velvino.core.Setting;

import activitybase.BaseActivity;

import org.junit.Test;

public class LanguageActivityTest extends ScreenTest {

    @Test
    public void storesTheChoiceAndRestarts() {
        ComponentName launcher = new ComponentName(app, "com.velvino.main.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        LanguageActivity.openLanguages(caller);
        BaseActivity languages = started();
        JListView list = list(languages);
        // Thirteen languages are listed, with English first and marked as recommended.
        assertEquals(13, list.getAdapter().getCount());
        TextView english = row(list, 0).findViewById(R.id.title);
        assertEquals("English (Recommend)", english.getText().toString());

        TextView french = row(list, 5).findViewById(R.id.title);
        assertEquals("français", french.getText().toString());
        french.performClick();
        // A confirmation dialog follows the tap; confirm presses its OK before the stored language
        // is checked.
        confirm();
        assertEquals("fr", Setting.getLanguage().lan);
        assertTrue(languages.isFinishing());
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(launcher, restart.getComponent());
        // Only the CLEAR_TASK bit is tested, so other flags may be set as well.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
