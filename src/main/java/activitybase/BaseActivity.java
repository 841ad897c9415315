/*
 * Base screen that applies the application's locale and night mode before creation, sends the user
 * to the launcher screen until the application is marked launched, and routes every
 * activity-result request through one launcher. Callers push a ResultContract onto the stack
 * shared on the application. The registered contract reads the head of that stack to build the
 * Intent and parse the reply, and its callback pops the head and delivers the outcome. Permission
 * requests use a single callback slot on the application in the same way. Unless it is redirected,
 * each instance registers with the default EventBus in onCreate.
 */
package activitybase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import app.util.NetUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity {

    protected BaseApplication app;

    protected ActivityResultLauncher<Object> resultLauncher;

    @Override
    protected void attachBaseContext(Context base) {
        // The application context must be a BaseApplication or this cast throws; the locale is
        // applied here because attachBaseContext runs before onCreate, so resources load in that
        // locale from the start.
        BaseApplication application = (BaseApplication) base.getApplicationContext();
        if (application.getLocale() != null) {
            Configuration config = base.getResources().getConfiguration();
            config.setLocale(application.getLocale());
            // The configuration-specific context replaces base, so every resource lookup by this
            // activity sees the chosen locale.
            base = base.createConfigurationContext(config);
        }
        super.attachBaseContext(base);
    }

    public void back(View view) {
        finish();
    }

    /**
     * Unchecked cast: a wrong type is not caught here but throws ClassCastException where the
     * caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <E> E findView(int id, Class<E> type) {
        return (E) findViewById(id);
    }

    /**
     * Puts the contract at the head of the shared stack and launches at once; createIntent and
     * parseResult read that head, so it must stay on top until its result arrives. Needs onCreate
     * to have run without redirecting, since that is where resultLauncher is assigned.
     */
    public <O> void pushResultCallback(ResultContract<O> resultCallback) {
        app.resultCallbacks.addFirst(resultCallback);
        resultLauncher.launch(null);
    }

    /**
     * Requests only the permissions not yet granted; with none missing, the callback gets true at
     * once. Example: two are asked and one is already granted, so one is requested with code 100
     * and the answer arrives in onRequestPermissionsResult.
     */
    public void ensurePermissions(String[] permissions, Consumer<Boolean> callback) {
        List<String> needRequired = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needRequired.add(permission);
            }
        }
        if (needRequired.size() > 0) {
            //需要申请权限
            app.permissionCallback = callback;
            requestPermissions(needRequired.toArray(new String[needRequired.size()]), 100);
        } else {
            callback.accept(true);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        app = BaseApplication.from(this);
        // When the application enables dark mode, night mode follows what NetUtils.isNightMode
        // reports for this context; it is set before super.onCreate so the first inflation already
        // uses it.
        if (app.isDarkMode()) {
            boolean darkMode = NetUtils.isNightMode(this);
            getDelegate().setLocalNightMode(darkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(bundle);

        // Until markLaunched sets startState to 1 (it starts at -1), any screen opens the launcher
        // class in a fresh task and closes itself; with a null launcher class the screen continues
        // normally.
        if (BaseApplication.from(this).startState != 1) {
            Class<? extends Activity> launcherClass = app.getLauncherClass();
            if (launcherClass != null) {
                Intent intent = new Intent(this, launcherClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                // Returning here skips both the result-launcher registration and the EventBus
                // registration for the closed screen.
                return;
            }
        }

        // Registration has to happen during onCreate; the contract ignores its input and delegates
        // to whichever ResultContract is at the head of the shared stack.
        resultLauncher = registerForActivityResult(new ActivityResultContract<Object, ActivityResultData>() {
            @Override
            public ActivityResultData parseResult(int resultCode, Intent intent) {
                ActivityResultData res = new ActivityResultData();
                if (resultCode == RESULT_OK) {
                    res.success = true;
                    // parseResult on the head is called only for RESULT_OK; any other code gives
                    // success false and null data.
                    res.data = app.resultCallbacks.getFirst().parseResult(resultCode, intent);
                } else {
                    res.success = false;
                }
                return res;
            }

            @Override
            public Intent createIntent(Context context, Object input) {
                return app.resultCallbacks.getFirst().createIntent(context);
            }
        }, new ActivityResultCallback<ActivityResultData>() {
            @Override
            public void onActivityResult(ActivityResultData result) {
                // Marks this activity as current and in the foreground before handing over the
                // result, so isActivityVisible holds for it inside onResult.
                app.activity = new WeakReference<>(BaseActivity.this);
                app.inBackground = false;
                if (!app.resultCallbacks.isEmpty()) {
                    // The head is popped before onResult runs, so a contract pushed from inside
                    // onResult stays on the stack; with an empty stack the result is dropped.
                    ResultContract contract = app.resultCallbacks.removeFirst();
                    contract.onResult(result.success, result.data);
                }
                Log.d("BaseActivity", "当前activityResultConsumers = " + app.resultCallbacks.size());
            }
        });
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventAsync(Object o) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (app.permissionCallback != null) {
            Consumer<Boolean> permissionCallback = app.permissionCallback;
            app.permissionCallback = null;
            // Any denial gives false; so does an empty grantResults array (an interrupted request).
            permissionCallback.accept(denied.size() > 0 || grantResults.length == 0 ? false : true);
        }
    }
}
