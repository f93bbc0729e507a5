/*
 * Shows an icon with a count that moves between a loading state, a count state and an expanded
 * state. The constructors read an optional icon drawable from the InitiateExpand attributes and
 * inflate layout_expandable into the view. init() puts the view in the loading state with a
 * progress bar, and setCount() replaces the progress bar with the number. setExpanded() toggles
 * selection and a grayscale icon filter. The child views are only looked up when a context is
 * given, so the other methods rely on construction with a non-null context.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.util.ViewHelper;

public class InitiateExpandView extends FrameLayout {

    private ProgressBar mProgressBar;
    private TextView mCount;
    private ImageView mImageView;

    public InitiateExpandView(Context context) {
        this(context, null);
    }

    public InitiateExpandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public InitiateExpandView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (context != null) {
            Drawable drawable = null;
            if (attrs != null) {
                // Only the first attribute of the InitiateExpand styleable is read, as the icon
                // drawable. The array is recycled in finally even if reading throws.
                TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                        R.styleable.InitiateExpand, 0, 0);
                if (a != null) {
                    try {
                        drawable = a.getDrawable(0);
                    } finally {
                        a.recycle();
                    }
                }
            }
            // inflate, attach
            final View v = LayoutInflater.from(context).inflate(R.layout.layout_expandable, this, true);
            // The padding is taken from ViewHelper's pixel value for 8 dp and applied equally to
            // all four sides of the inflated layout.
            int p = ViewHelper.dpToPixels(context, 8);
            v.setPadding(p, p, p, p);
            // link image
            mImageView = (ImageView) v.findViewById(R.id.icon);
            if (drawable != null) {
                mImageView.setImageDrawable(drawable);
            }
            mProgressBar = (ProgressBar) v.findViewById(R.id.pbar);
            mCount = (TextView) v.findViewById(R.id.count);
            v.setBackgroundResource(R.drawable.initiate_expand_bg);
        }

    }

    public void setCount(int count) {
        mCount.setVisibility(VISIBLE);

        mCount.setText(String.valueOf(count));
        mProgressBar.setVisibility(GONE);
        // A count of zero dims the icon and number to 30% opacity and disables the view. Any other
        // value, negatives included, restores full opacity and enables it. For example,
        // setCount(0) shows a greyed "0" and setCount(5) shows a fully opaque "5".
        if (count == 0) {
            mImageView.setAlpha(0.3f);
            mCount.setAlpha(0.3f);
            setEnabled(false);
        } else {
            mImageView.setAlpha(1.0f);
            mCount.setAlpha(1.0f);
            setEnabled(true);
        }
    }

    /**
     * Resets to the loading state until setCount supplies a number: the progress bar shows, the
     * count text is blank, and the view is dimmed, disabled and collapsed.
     */
    public void init() {
        mImageView.setAlpha(0.3f);
        mCount.setAlpha(0.3f);
        mProgressBar.setVisibility(VISIBLE);
        mCount.setText("");
        setEnabled(false);
        setSelected(false);
        setExpanded(false);
    }

    public void setExpanded(boolean isExpanded) {
        if (isExpanded) {
            setSelected(true);
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 makes the icon grayscale while the view is expanded. Collapsing removes
            // the filter and also clears the pressed state.
            matrix.setSaturation(0);
            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            mImageView.setColorFilter(cf);
        } else {
            setSelected(false);
            setPressed(false);
            mImageView.setColorFilter(null);
        }
    }
}
