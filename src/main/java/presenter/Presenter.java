package presenter;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Shows promotional content: present runs before an action and calls callback when done; bind
 * fills a container in a screen.
 */
public interface Presenter {

    void present(Activity activity, Runnable callback);

    void bind(Context context, ViewGroup viewGroup, int type);
}
