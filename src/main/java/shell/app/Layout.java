/*
 * Exposes the activity_webapp layout id under its resource name.
 */
package shell.app;

import com.velvino.R;

public final class Layout {
    public static final int activity_webapp = R.layout.activity_webapp;
}
