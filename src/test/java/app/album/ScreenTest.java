package app.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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

    /** Taps the item of the popup menu that was shown last. */
    public static void menu(String title) {
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    protected static JListView list(BaseActivity activity) {
        return activity.findViewById(ResViewId.list);
    }

    /** The row of the list at position as the list shows it. */
    protected static View row(JListView list, int position) {
        idle();
        View shown = list.getChildAt(position - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }
}
