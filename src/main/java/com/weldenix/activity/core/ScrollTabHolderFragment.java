/*
 * Base for pager pages that keep a spacer view at the top of their content. onCreate reads the
 * spacer height and page index from the arguments and builds the PlaceHolderView. It must
 * therefore run before getPlaceHolderView or setPlaceHolderHeight. The scroll callbacks do nothing
 * here, and mScrollTabHolder is set from outside, as CustomViewPagerAdapter.getItem does.
 */
package com.weldenix.activity.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {
    private static final String TAG = ScrollTabHolderFragment.class.getSimpleName();

    protected ScrollTabHolder mScrollTabHolder;
    private int mVerticalSpace;
    public static final String ARG_SPACE = "space";
    public static final String ARG_VIEWPAGER_INDEX = "viewpager-index";
    private PlaceHolderView mPlaceHolderView;
    private int mViewPagerIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing keys read as 0, so a page without ARG_SPACE gets a zero-height spacer.
            mVerticalSpace = getArguments().getInt(ARG_SPACE);
            mViewPagerIndex = getArguments().getInt(ARG_VIEWPAGER_INDEX);
        }
        mPlaceHolderView = new PlaceHolderView(getActivity(), mVerticalSpace);
    }

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        // nothing
    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    protected int getVerticalSpace() {
        return mVerticalSpace;
    }

    protected int getViewPagerIndex() {
        return mViewPagerIndex;
    }

    /**
     * Updates the placeholder padding height
     * @param height the new placeholder height
     */
    public void setPlaceHolderHeight(int height) {
        // Stored so the next getPlaceHolderView call reapplies the same height.
        mVerticalSpace = height;
        mPlaceHolderView.setHeight(height);
    }

    protected PlaceHolderView getPlaceHolderView() {
        // A view can have only one parent, so the spacer is detached from any earlier list or
        // layout before it is handed out again. A ListView header has to be removed with
        // removeHeaderView.
        ViewGroup parent = (ViewGroup) mPlaceHolderView.getParent();
        if (parent != null) {
            if (parent instanceof ListView) {
                ((ListView)parent).removeHeaderView(mPlaceHolderView);
            } else {
                parent.removeView(mPlaceHolderView);
            }
        }
        mPlaceHolderView.setHeight(mVerticalSpace);

        return mPlaceHolderView;
    }
}
