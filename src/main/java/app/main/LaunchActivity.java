package app.main;

import activitybase.BaseActivity;

/**
 * Base of the launcher activity.
 */
public abstract class LaunchActivity extends BaseActivity {
}
