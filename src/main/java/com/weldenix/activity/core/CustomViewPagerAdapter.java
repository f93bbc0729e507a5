/*
 * Pager adapter whose page count and titles come from a string array and whose page fragments come
 * from a FragmentPagerAdapterWrapper. It keeps a position-to-fragment map of live pages, filled in
 * instantiateItem and emptied in destroyItem. It also keeps a map of pages that are
 * ScrollTabHolders, each wired to the current scroll listener. The shouldReload flag makes
 * instantiateItem replace fragments the manager would otherwise reuse.
 */
package com.weldenix.activity.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.weldenix.activity.widgets.CustomViewPager;

public class CustomViewPagerAdapter extends FragmentStatePagerAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = CustomViewPager.class.getSimpleName();
    private ScrollTabHolder mListener;
    private String[] mContent;
    private FragmentPagerAdapterWrapper mAdapterWrapper;
    /**
     * Live page fragments by position. getRegisteredFragment returns null for a position that is
     * not currently instantiated.
     */
    private SparseArray<Fragment> registeredFragments;
    private SparseArray<ScrollTabHolder> mScrollTabHolders;
    private boolean shouldReload; // Used to clear/re-create existing pages

    public CustomViewPagerAdapter(CustomViewPager customViewPager, FragmentManager fm) {
        super(fm);
        mContent = customViewPager.getContent();
        mAdapterWrapper = customViewPager.getAdapterWrapper();
        registeredFragments = new SparseArray<>();
        mScrollTabHolders = new SparseArray<>();
        shouldReload = false;
    }

    public CustomViewPagerAdapter(FragmentPagerAdapterWrapper wrapper, String[] content, FragmentManager fm) {
        super(fm);
        mAdapterWrapper = wrapper;
        mContent = content;
        registeredFragments = new SparseArray<>();
        mScrollTabHolders = new SparseArray<>();
        shouldReload = false;
    }

    @Override
    public Fragment getItem(int position) {
        // Folds the position into the title range; for example, with two titles position 3 becomes
        // 1.
        position = position % mContent.length;
        Fragment fragment = mAdapterWrapper.getItem(position);

        if (fragment instanceof ScrollTabHolderFragment) {
            mScrollTabHolders.put(position, (ScrollTabHolder) fragment);
            // The listener reaches only pages created after setTabHolderScrollingContent, so set
            // it before the pager builds its pages.
            if (mListener != null) {
                ((ScrollTabHolderFragment) fragment).setScrollTabHolder(mListener);
            }
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        if (shouldReload) {
            // Clean/initialize the pages
            this.destroyItem(container, position, fragment);
            // After destroyItem the state adapter holds no fragment for this position, so this
            // call asks getItem for a new one.
            fragment = (Fragment) super.instantiateItem(container, position);
        }
        registeredFragments.put(position, fragment);
        // With two pages and the flag set, position 0 and then position 1 are recreated, and the
        // flag clears at position 1. Pages instantiated after that are reused normally.
        if (shouldReload && position == mContent.length - 1) {
            // Reset the flag once all pages are reloaded
            shouldReload = false;
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged destroys and recreates
        // all of them.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mContent.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContent[position % mContent.length];
    }

    /**
     * Sets the ScrollTabHolder listener.
     *
     * @param listener ScrollTabHolder listener
     */
    public void setTabHolderScrollingContent(ScrollTabHolder listener) {
        mListener = listener;
    }

    /**
     * @return Current tab ScrollTabHolders (implementations of ScrollTabHolderFragment)
     */
    public SparseArray<ScrollTabHolder> getScrollTabHolders() {
        return mScrollTabHolders;
    }

    public void setShouldReload(boolean shouldReload) {
        this.shouldReload = shouldReload;
    }
}
