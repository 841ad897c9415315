/*
 * Layout id of the web view dialog whose view ids IdRes lists.
 */
package resourceids;

import com.velvino.R;

public final class LayoutRes {
   public static final int webViewDialog = R.layout.web_view_dialog;
}
