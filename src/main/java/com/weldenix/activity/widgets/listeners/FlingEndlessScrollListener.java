package com.weldenix.activity.widgets.listeners;

import android.widget.AbsListView;

/** Makes listviews endless and handles fling to cancel stuff
 */
public abstract class FlingEndlessScrollListener extends EndlessScrollListener {
    private static final String TAG = FlingEndlessScrollListener.class.getSimpleName();
    private int lastScrollState;

    /**
     * This method is used to set fling state for future scrolling
     */
    protected abstract void monitorFlingState(boolean b);

    /**
     * This method is called on when the scroll stops and we need to reload newly visible items in listview
     */
    protected abstract void reloadVisibleViewItems();

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        super.onScrollStateChanged(absListView, scrollState);

        // Reported on every state change, so the flag clears as soon as the fling ends.
        monitorFlingState(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);

        // Reloads only when leaving a fling. lastScrollState starts at 0 (SCROLL_STATE_IDLE), so
        // the first state change never reloads.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING && lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            reloadVisibleViewItems();
        }

        lastScrollState = scrollState;
    }
}
