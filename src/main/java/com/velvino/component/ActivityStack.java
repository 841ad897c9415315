/*
 * A single process-wide stack that holds weak references to activities, with the newest at the
 * head.
 */
package com.velvino.component;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * The activities pushed on it, most recent first; one stack per app.
 */
public final class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    private final LinkedList<WeakReference<Activity>> activities = new LinkedList<>();

    public static ActivityStack getInstance(Context context) {
        return instance;
    }

    /**
     * References whose activity has been collected are dropped before each push, so stale entries
     * do not build up.
     */
    public void push(Activity activity) {
        activities.removeIf(ref -> ref.get() == null);
        activities.addFirst(new WeakReference<>(activity));
    }
}
