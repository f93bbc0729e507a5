package com.weldenix.activity.core;

import android.widget.AbsListView;

/**
 * Receives list scroll events from pager pages. pagerPosition tells which page reported, so pages
 * sharing one header can stay in sync.
 */
public interface ScrollTabHolder {
    void adjustScroll(int scrollHeight);
    /**
     * Notifies the scroll listener that an observed list has been scrolled.
     *
     * @param view             The view whose scroll state is being reported
     * @param firstVisibleItem The index of the first visible cell (ignore if ListView is empty)
     * @param visibleItemCount The number of visible cells
     * @param totalItemCount   The number of items in the list adaptor
     * @param pagerPosition    The pager position that the callback comes from
     */
    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagerPosition);
}
