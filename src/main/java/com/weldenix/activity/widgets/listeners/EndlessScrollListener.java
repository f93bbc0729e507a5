package com.weldenix.activity.widgets.listeners;

import android.widget.AbsListView;

/** Makes listviews endless
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    protected int currentVisibleItem = 0;
    protected int visibleItemCount = 0;
    protected int totalItemCount = 0;

    /**
     * This method is called on when the scroll is at the end of the list
     */
    public abstract void onLoadMore();

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Fires when the last item is on screen, e.g. first 10 plus 5 visible equals 15 total. An
        // empty list (0 + 0 == 0) also fires.
        if ( currentVisibleItem + visibleItemCount == totalItemCount ) {
            onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        this.currentVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }
}
