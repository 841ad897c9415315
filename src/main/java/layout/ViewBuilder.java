/*
 * Inflates a layout resource through a cloned LayoutInflater and routes its android:onClick
 * clicks, by reflection, to any object the caller chooses. The cloned inflater's Factory2 records,
 * for each view that has android:onClick, the view and its handler name. All inflation happens in
 * the constructor, so the map is complete before bindClickHandlers reads it. bindClickHandlers
 * looks each name up on the target's class hierarchy and installs a listener that invokes the
 * method. The find methods all reduce to root.findViewById.
 */
package layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inflates a layout and finds its views. The android:onClick names in the layout are kept, so
 * that bindClickHandlers can send those clicks to the methods name(View) of any object, such as a
 * fragment or a proxy page, where android:onClick alone would look on the activity.
 */
public class ViewBuilder {

    /**
     * The inflater's AttributeSet reports android: attributes under this namespace, so
     * getAttributeValue needs it to read android:onClick.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Packages tried in this order for a tag without a dot. For "Button", android.widget.Button is
     * found on the first try.
     */
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

    /**
     * Maps each inflated view to its handler name. Keys are view instances, so two views with the
     * same name are both kept, in inflation order.
     */
    private final Map<View, String> clickHandlers = new LinkedHashMap<>();
    private final View root;

    public ViewBuilder(Context context, int layoutRes) {
        // cloneInContext gives a separate inflater, so the Factory2 set below only affects this
        // inflation.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // The factory the clone already carries is kept, so it can still build the views that have
        // handlers.
        LayoutInflater.Factory2 original = inflater.getFactory2();
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                // Returning null hands views without android:onClick back to the inflater's usual
                // creation; only views with a handler are built here, so that they can be
                // recorded.
                String handler = attrs.getAttributeValue(ANDROID_NS, "onClick");
                if (handler == null) {
                    return null;
                }
                // The earlier factory gets the first try, so any view class it substitutes is
                // still used for views with handlers.
                View view = original == null ? null : original.onCreateView(parent, name, ctx, attrs);
                if (view == null) {
                    // Used when there is no earlier factory or it returned null.
                    view = createView(inflater, name, attrs);
                }
                clickHandlers.put(view, handler);
                return view;
            }

            @Override
            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                // The older overload has no parent, so it shares the same logic with a null
                // parent.
                return onCreateView(null, name, ctx, attrs);
            }
        });
        // Passing a null root returns the top view unattached, and no parent supplies its layout
        // params.
        root = inflater.inflate(layoutRes, null);
    }

    /**
     * A dotted name is taken as a full class name. A bare name is tried under each prefix in turn.
     * Any failure becomes an IllegalArgumentException that escapes inflation and the constructor.
     */
    private static View createView(LayoutInflater inflater, String name, AttributeSet attrs) {
        try {
            if (name.indexOf('.') >= 0) {
                return inflater.createView(name, null, attrs);
            }
            for (String prefix : PREFIXES) {
                try {
                    return inflater.createView(name, prefix, attrs);
                } catch (ClassNotFoundException e) {
                    // try the next package
                }
            }
            // No prefix matched; this is converted below just like a failed dotted name.
            throw new ClassNotFoundException(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown view " + name, e);
        }
    }

    /**
     * Each view with android:onClick="name" calls target.name(View); names the target lacks stay
     * as they were.
     */
    public void bindClickHandlers(Object target) {
        for (Map.Entry<View, String> entry : clickHandlers.entrySet()) {
            // A target without the method leaves that view's listener as it was.
            Method method = findHandler(target.getClass(), entry.getValue());
            if (method != null) {
                entry.getKey().setOnClickListener(v -> {
                    try {
                        // A reflection failure, including an exception thrown by the handler
                        // itself (wrapped in InvocationTargetException), is rethrown as
                        // IllegalStateException from the click.
                        method.invoke(target, v);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /**
     * Searches from the runtime class up to Object, so the first class declaring name(View) wins
     * and subclass methods take precedence. Only an exact View parameter matches, and
     * setAccessible allows private handlers.
     */
    private static Method findHandler(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, View.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    public View getRoot() {
        return root;
    }

    public View getRootView() {
        return root;
    }

    public View findView(int id) {
        return root.findViewById(id);
    }

    public View findViewById(int id) {
        return findView(id);
    }

    public View findOptionalView(int id) {
        return findView(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T findView(int id, Class<T> type) {
        // The cast is unchecked, so a wrong type fails later, at the caller's use, with
        // ClassCastException.
        return (T) findView(id);
    }

    public <T> T findTypedView(int id, Class<T> type) {
        return findView(id, type);
    }
}
