/*
 * Each constructor ends by replacing the typeface with the cached body face, index 0 of
 * TypefaceCache. It keeps the bold or italic style that the superclass already took from the
 * attributes.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText in the app's body typeface, keeping the text style given in XML.
 */
public class WeldenixEditText extends AppCompatEditText {

    public WeldenixEditText(Context context) {
        super(context);
        applyTypeface();
    }

    public WeldenixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public WeldenixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    private void applyTypeface() {
        // Skipped in the layout editor's preview, where isInEditMode is true.
        if (!isInEditMode()) {
            int style = getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL;
            setTypeface(TypefaceCache.getTypeface(getContext(), style, 0));
        }
    }
}
