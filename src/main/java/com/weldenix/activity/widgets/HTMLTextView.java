package com.weldenix.activity.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.util.HTMLRenderer;

/**
 * Text view that shows HTML, loading its inline images through the SpiceManager when one is set.
 */
public class HTMLTextView extends WeldenixTextView {

    private SpiceManager mSpiceManager;

    public HTMLTextView(Context context) {
        super(context);
    }

    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTMLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpiceManager(SpiceManager spiceManager) {
        mSpiceManager = spiceManager;
    }

    public void setHtml(String html) {
        // HTMLRenderer leaves the text as it is for empty HTML, so clearing is done here.
        if (TextUtils.isEmpty(html)) {
            setText("");
        } else {
            new HTMLRenderer(this, mSpiceManager).render(html);
        }
    }
}
