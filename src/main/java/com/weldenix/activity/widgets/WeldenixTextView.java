/*
 * All three constructors call applyTypeface after super, once the XML textStyle has set the
 * current typeface. Its style is read and reapplied to the cached body face, or NORMAL when no
 * typeface is set.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView in the app's body typeface, keeping the text style given in XML.
 */
public class WeldenixTextView extends AppCompatTextView {

    public WeldenixTextView(Context context) {
        super(context);
        applyTypeface();
    }

    public WeldenixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public WeldenixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        // Not applied in the editor preview.
        if (!isInEditMode()) {
            int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
            setTypeface(TypefaceCache.getTypeface(getContext(), style, 0));
        }
    }
}
