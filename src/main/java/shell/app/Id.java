/*
 * Exposes the shell app's view ids under their resource names, alongside its single layout in
 * Layout.
 */
package shell.app;

import com.velvino.R;

public final class Id {
    public static final int root = R.id.root;
    public static final int title = R.id.title;
    public static final int web_view = R.id.web_view;
    public static final int custom_view_container = R.id.custom_view_container;
    public static final int loading = R.id.loading;
    public static final int progress = R.id.progress;
}
