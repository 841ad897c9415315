package view;

import android.content.Context;

/**
 * layout.ViewBuilder under the name BrowserTab uses.
 */
public class ViewBuilder extends layout.ViewBuilder {

    public ViewBuilder(Context context, int layoutRes) {
        super(context, layoutRes);
    }
}
