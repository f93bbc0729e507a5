// Stand-in for the ViewPagerIndicator library's PageIndicator (com.viewpagerindicator), written from this app's callers.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A view that follows a ViewPager's pages and passes its page events on to one listener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
