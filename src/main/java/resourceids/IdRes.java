package resourceids;

import com.velvino.R;

/**
 * View ids of the loading dialog and of the web view dialog.
 */
public final class IdRes {
   public static final int loadingText = R.id.tv_name;
   public static final int progressBar = R.id.progressBar;
   public static final int webView = R.id.webView;
   public static final int title = R.id.title;
   public static final int body = R.id.body;
   public static final int close = R.id.close;
}
