/*
 * Fragments and titles are added in pairs, so position i maps to the i-th fragment and the i-th
 * title. FragmentPagerAdapter calls getItem only when the FragmentManager holds no fragment for a
 * position. instantiateItem records whichever fragment the superclass returns, so
 * getRegisteredFragment yields the instance actually attached rather than the one passed to
 * addFragment.
 */
package com.weldenix.activity.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over fragments added with their titles. It tracks the live fragment of each
 * position, which after a restore may differ from the one added.
 */
public class ViewPagerAdapter2 extends FragmentPagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();
    /**
     * Maps each position to its attached fragment. It is filled in instantiateItem and cleared in
     * destroyItem, so it holds only the positions the pager currently keeps alive.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public ViewPagerAdapter2(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position that is not currently instantiated, such as one the pager has
     * destroyed or not yet created.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
