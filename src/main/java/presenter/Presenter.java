package presenter;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Shows promotional content: present runs before an action and calls callback when done; bind
 * fills a container in a screen.
 */
public interface Presenter {

    void present(Activity act, Runnable callback);

    void bind(Context con, ViewGroup viewGroup, int type);
}
