package com.prilafen.connect.Util;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Pager under a TabLayout: one titled tab per page, each page a new fragment of its class.
 */
public class TabPages extends FragmentStatePagerAdapter {
    private final String[] titles;
    /**
     * Indexed in step with titles. titles must be at least as long as pages, or getPageTitle
     * throws.
     */
    private final Class<? extends Fragment>[] pages;

    private TabPages(FragmentManager fm, String[] titles, Class<? extends Fragment>[] pages) {
        super(fm);
        this.titles = titles;
        this.pages = pages;
    }

    /**
     * Fills the pager and ties it to the tabs both ways: swiping moves the tab indicator, and
     * tapping a tab moves the pager.
     */
    @SafeVarargs
    public static void show(FragmentManager fm, TabLayout tabLayout, ViewPager viewPager, String[] titles, Class<? extends Fragment>... pages) {
        // The adapter must be set first, because setupWithViewPager takes its tabs and titles from
        // it.
        viewPager.setAdapter(new TabPages(fm, titles, pages));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        try {
            // A new fragment each time the pager asks for one. Every page class needs a public
            // no-argument constructor, or this throws IllegalStateException.
            return pages[position].newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
