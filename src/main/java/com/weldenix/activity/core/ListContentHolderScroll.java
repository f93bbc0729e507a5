package com.weldenix.activity.core;

/**
 * Implemented by holders whose list content can be re-scrolled after layout changes.
 */
public interface ListContentHolderScroll {
    /**
     * Notify the ListContentHolderScroll implementations that the fragment
     * is now optionally recalculating the scroll parameters to account for new spaces
     */
    void rescroll();
}
