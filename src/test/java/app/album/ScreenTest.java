package app.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.valretro.common.proxy.ProxyHostActivity;
import com.valretro.juicer.view.JListView;

import activitybase.BaseActivity;
import app.main.AppBase;
import app.resource.ResViewId;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Opens the album screens as the app does (their static openers) and drives their dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected Application app;
    /** The activity that opens the screens. */
    protected Activity caller;

    @Before
    public void launched() {
        app = RuntimeEnvironment.getApplication();
        AppBase.get(app).init();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The screen that the last startActivity asked for, brought to resumed. */
    protected BaseActivity started() {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ProxyHostActivity.class, intent).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets background work post back to the main thread until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    protected static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(resourceids.R.id.btn_ok).performClick();
        idle();
    }

    protected static void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        idle();
    }

    protected static JListView list(BaseActivity activity) {
        return activity.findViewById(ResViewId.J);
    }

    /** The row view of the list at position, bound as the list shows it. */
    protected static View row(JListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
