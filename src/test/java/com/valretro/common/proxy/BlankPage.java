package com.valretro.common.proxy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.velvino.R;

import activitybase.BaseApplication;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A proxy page for tests: shows the confirm dialog's layout and, when its OK button is tapped,
 * returns its own intent as the result.
 */
public class BlankPage extends ProxyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(R.layout.dialog_confirm);
        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            getActivity().setResult(Activity.RESULT_OK, getIntent());
            finish();
        });
    }

    /**
     * A resumed host activity showing this page, with the app marked launched.
     */
    public static ProxyHostActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        BaseApplication.from(app).markLaunched();
        return Robolectric.buildActivity(ProxyHostActivity.class, ProxyIntents.create(app, BlankPage.class)).setup().get();
    }

    /**
     * Runs the main looper until the condition holds, for work that comes back from other threads.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
