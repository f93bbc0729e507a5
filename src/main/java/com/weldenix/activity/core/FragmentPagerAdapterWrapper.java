/*
 * Supplies a pager's page fragments by position and receives page-scroll notifications.
 */
package com.weldenix.activity.core;

import android.support.v4.app.Fragment;

public interface FragmentPagerAdapterWrapper {
    void onPageScrolled(int position);
    Fragment getItem(int position);
}
