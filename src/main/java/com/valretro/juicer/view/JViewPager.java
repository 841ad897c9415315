/*
 * A ViewPager whose adapter is a JViewPagerAdapter bound to the fragment manager of the hosting
 * FragmentActivity, so its pages are PageEntry objects that each create a fragment and a title for
 * their position. addPage appends an entry to the adapter's page list and notifies the adapter
 * only when asked to. setDisableScroll sets a flag that makes both touch hooks turn events down,
 * so swipes stop moving the pages.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

/**
 * A ViewPager of fragment pages, fed by PageEntry objects through a JViewPagerAdapter on the
 * activity's fragment manager. Swiping can be turned off.
 */
public class JViewPager extends ViewPager {

    private boolean disableScroll;

    public JViewPager(Context context) {
        this(context, null);
    }

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unwraps ContextWrapper layers until a FragmentActivity turns up; the context must be one
        // or wrap one, since the cast below relies on it.
        Context c = context;
        while (!(c instanceof FragmentActivity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        setAdapter(new JViewPagerAdapter(this, ((FragmentActivity) c).getSupportFragmentManager()));
    }

    /**
     * Narrows the return type so callers reach getPageItems without a cast.
     */
    @Override
    public JViewPagerAdapter getAdapter() {
        return (JViewPagerAdapter) super.getAdapter();
    }

    public void setDisableScroll(boolean disableScroll) {
        this.disableScroll = disableScroll;
    }

    /**
     * Passing notify as false lets several pages be added before a single notifyDataSetChanged.
     */
    public void addPage(PageEntry entry, boolean notify) {
        getAdapter().getPageItems().add(entry);
        if (notify) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returning false while scrolling is disabled keeps the pager from taking a drag away from its
     * children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !disableScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !disableScroll && super.onTouchEvent(ev);
    }

    public static abstract class PageEntry {
        WeakReference<Fragment> fragmentRef;

        public abstract Fragment createFragment(int position);

        public abstract String getTitle(int position);
    }
}
