/*
 * Application base that tracks the current activity and whether the app is in the foreground, and
 * holds the state every BaseActivity shares: the result-contract stack, the pending permission
 * callback, the locale and the launch state. Lifecycle callbacks registered in onCreate record the
 * current activity on create and resume and count started activities. They fire onAppForeground
 * when that count goes from zero to one and onAppBackground when it falls back to zero. Subclasses
 * supply the launcher class and call markLaunched once start-up is done.
 */
package activitybase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import app.util.AppInitializer;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;
import java.util.function.Consumer;

public abstract class BaseApplication extends MultiDexApplication {
    protected final static String TAG = BaseApplication.class.getSimpleName();
    protected Locale locale;
    //-1 未启动 1 启动成功
    protected int startState = -1;
    /**
     * Weak so a finished activity can still be collected; readers must handle a cleared reference.
     */
    protected volatile WeakReference<Activity> activity;
    protected volatile int startedCount = 0;
    protected volatile boolean inBackground = true;
    /**
     * Used as a stack: pushes and pops both happen at the head, so the newest contract is served
     * first.
     */
    protected LinkedList<ResultContract> resultCallbacks = new LinkedList<>();
    /**
     * True by default, which turns on BaseActivity's night-mode handling.
     */
    protected boolean darkMode = true;
    protected volatile Consumer<Boolean> permissionCallback;


    /**
     * Throws ClassCastException when the application context is not a BaseApplication.
     */
    public static BaseApplication from(Context context) {
        return (BaseApplication) context.getApplicationContext();
    }

    private void registerLifecycle() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                BaseApplication.this.activity = new WeakReference<>(activity);
                BaseApplication.this.inBackground = false;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts started minus stopped activities. Moving from screen A to B starts B
                // before stopping A, so the count goes 1, 2, 1, never reaches zero, and fires no
                // background event.
                BaseApplication.this.startedCount++;
                if (BaseApplication.this.startedCount == 1) {
                    BaseApplication.this.inBackground = false;
                    onAppForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                BaseApplication.this.activity = new WeakReference<>(activity);
                BaseApplication.this.inBackground = false;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                BaseApplication.this.startedCount--;
                // Zero means no activity is started, so the app is marked background and the hook
                // runs once for this transition.
                if (BaseApplication.this.startedCount == 0) {
                    BaseApplication.this.inBackground = true;
                    onAppBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * @return 初始化后的第一个Activity
     */
    public abstract Class<? extends Activity> getLauncherClass();

    /**
     * True only when candidate is the most recently created or resumed activity and the app is in
     * the foreground.
     */
    public synchronized boolean isActivityVisible(Activity candidate) {
        if (activity == null) {
            return false;
        }
        Activity current = activity.get();
        if (current == null) {
            return false;
        }
        // Compared by identity, not equals.
        if (current != candidate) {
            return false;
        }
        return !inBackground;
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    public void onAppForeground() {

    }

    public void onAppBackground() {

    }

    /**
     * Stops the redirect to the launcher class in BaseActivity.onCreate for the rest of the
     * process.
     */
    public synchronized void markLaunched() {
        this.startState = 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        AppInitializer.init(context);
        // Registered in onCreate, before any activity exists, so startedCount begins in step with
        // the real count.
        registerLifecycle();
    }
}
