/*
 * Combines a ViewPager and a TabLayout from one inflated layout into a tabbed pager whose pages
 * come from a CustomViewPagerAdapter that is handed this view itself. init must run before paging
 * or setCurrentItem, since it supplies the adapter wrapper that receives every scroll callback and
 * the content array that bounds valid positions. Fragments for pages are looked up through the
 * adapter once it exists.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.weldenix.activity.R;
import com.weldenix.activity.core.CustomViewPagerAdapter;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;

public class CustomViewPager extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private FragmentPagerAdapterWrapper mAdapterWrapper;
    private CustomViewPagerAdapter mAdapter;
    private String[] content;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_pager, this);

        mPager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to five pages on each side of the current one alive instead of recreating them.
        mPager.setOffscreenPageLimit(5);
        mPager.addOnPageChangeListener(this);

        TabLayout mTabs = (TabLayout) findViewById(R.id.tabs);
        mTabs.setupWithViewPager(mPager);
    }

    public void init(FragmentPagerAdapterWrapper adapterWrapper, FragmentManager fm, String[] content) {
        mAdapterWrapper = adapterWrapper;
        this.content = content;

        mAdapter = new CustomViewPagerAdapter(this, fm);
        mPager.setAdapter(mAdapter);
    }

    public void notifyDataSetChanged() {
        // Position is read before the adapter is re-set, because re-setting it returns the pager
        // to page 0.
        int prevItem = mPager.getCurrentItem();

        // Re-set the adapter to refresh the pages, then restore the previous position
        mPager.setAdapter(mAdapter);
        setCurrentItem(prevItem);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards only the leftmost visible page index on every scroll frame; the offsets are not
        // passed on.
        mAdapterWrapper.onPageScrolled(position);
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public Fragment getRegisteredFragment(int position) {
        Fragment fragment = null;
        // Returns null before init, otherwise whatever the adapter has registered for that
        // position.
        if (mAdapter != null)
            fragment = mAdapter.getRegisteredFragment(position);

        return fragment;
    }
    public void setCurrentItem(int pos) {
        //Ignore the desired position if it is not valid
        if (pos < 0 || pos >= content.length) return;

        // With content of length 3, positions 0 to 2 smooth-scroll there while 3 or -1 are
        // ignored.
        mPager.setCurrentItem(pos, true);
    }

    public int getCurrentitem() {
        return mPager.getCurrentItem();
    }

    public FragmentPagerAdapterWrapper getAdapterWrapper() {
        return mAdapterWrapper;
    }

    public String[] getContent() {
        return content;
    }

}
