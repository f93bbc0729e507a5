/*
 * Empty FrameLayout used as a spacer. setHeight puts the height into the top padding and keeps the
 * other three paddings as they were.
 */
package com.weldenix.activity.core;

import android.content.Context;
import android.widget.FrameLayout;

public class PlaceHolderView extends FrameLayout {
    public PlaceHolderView(final Context context, final int height) {
        super(context);
        setHeight(height);
    }

    public void setHeight(int height) {
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        setPadding(left, height, right, bottom);
    }
}
