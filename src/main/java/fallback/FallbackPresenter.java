/*
 * Presenter that does nothing of its own: present runs the callback at once without using the
 * activity, and bind hides the given container.
 */
package fallback;

import presenter.Presenter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 空实现：直接执行回调，并隐藏传入的容器。
 */
public class FallbackPresenter implements Presenter {

    @Override
    public void present(Activity activity, Runnable callback) {
        callback.run();
    }

    @Override
    public void bind(Context context, ViewGroup viewGroup, int type) {
        viewGroup.setVisibility(View.GONE);
    }
}
