/*
 * Feeds a JViewPager's page entries to the fragment pager. Page count and titles come from the
 * shared list that getPageItems returns, and each fragment is built by its own entry.
 */
package com.valretro.juicer.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class JViewPagerAdapter extends FragmentPagerAdapter {

    private JViewPager viewPager;
    private List<JViewPager.PageEntry> pageItems = new LinkedList<>();

    public JViewPagerAdapter(JViewPager viewPager, FragmentManager fm) {
        super(fm);
        this.viewPager = viewPager;
    }

    public List<JViewPager.PageEntry> getPageItems() {
        return pageItems;
    }


    @Override
    public int getCount() {
        return pageItems.size();
    }


    @Override
    public Fragment getItem(int position) {
        JViewPager.PageEntry pageItem = pageItems.get(position);

        // A fragment is reused only when the offscreen limit equals the page count; otherwise each
        // call builds a new one. For example, with 3 pages and a limit of 3 the cache is used, but
        // with a limit of 1 it is not.
        if (viewPager.getOffscreenPageLimit() != getCount()) {
            // 不全部缓存
            return pageItem.createFragment(position);
        }

        // cache
        if (pageItem.fragmentRef == null || pageItem.fragmentRef.get() == null) {
            // The weak reference lets the fragment be collected; a cleared reference is treated
            // like an empty cache and refilled.
            pageItem.fragmentRef = new WeakReference<>(pageItem.createFragment(position));
        }
        return pageItem.fragmentRef.get();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        JViewPager.PageEntry pageItem = pageItems.get(position);
        return pageItem.getTitle(position);
    }
}
