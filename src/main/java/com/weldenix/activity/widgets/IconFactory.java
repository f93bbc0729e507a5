/*
 * Picks a navigation icon bitmap for an entry from its bit flags, loaded through ViewHelper at the
 * requested size with the context's resources. The branches are tested in a fixed order and the
 * first matching flag wins.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import com.weldenix.activity.R;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.util.ViewHelper;

public class IconFactory {
    private Context mContext;

    public IconFactory(Context context) {
        mContext = context;
    }

    public Bitmap getBitmap(int typeFlag, int requiredWidth, int requiredHeight) {
        Bitmap b = null;

        if ((typeFlag & EEntryFlags.Project.value()) != 0) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_projects, requiredWidth, requiredHeight, mContext.getResources());
        } else if((typeFlag & EEntryFlags.SupportCase.value()) != 0) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_cases, requiredWidth, requiredHeight, mContext.getResources());
        } else if((typeFlag & EEntryFlags.ToDo.value()) != 0) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_tasks, requiredWidth, requiredHeight, mContext.getResources());
        } else if ( ((typeFlag & EEntryFlags.Event.value()) != 0) || ((typeFlag & EEntryFlags.CalendarItem.value()) != 0) ) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_events, requiredWidth, requiredHeight, mContext.getResources());
        } else if ((typeFlag & EEntryFlags.Product.value()) != 0) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_products, requiredWidth, requiredHeight, mContext.getResources());
        } else if((typeFlag & EEntryFlags.Subscription.value()) != 0) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_subscriptions, requiredWidth, requiredHeight, mContext.getResources());
        } else if (((typeFlag & EEntryFlags.Disbursement.value()) != 0) || ((typeFlag & EEntryFlags.Invoiced.value()) != 0)) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_expenses, requiredWidth, requiredHeight, mContext.getResources());
        } else if ((typeFlag & EEntryFlags.Journal.value()) != 0) {
            b = ViewHelper.getImageBitmap(R.drawable.ic_nav_timesheets, requiredWidth, requiredHeight, mContext.getResources());
        }

        // Returns null when typeFlag is 0 or matches none of the tested flags, so callers must
        // handle a missing icon.
        return b;
    }
}
