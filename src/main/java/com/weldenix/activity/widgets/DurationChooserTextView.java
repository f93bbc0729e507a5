/*
 * Shows a Duration as text and, when tapped, opens a DurationDialogFragment seeded with its hours
 * and minutes. The chosen values are written back into the same Duration object and the text is
 * refreshed. init(duration, fragment) must run before the first tap, because the click handler
 * reads both fields.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import com.weldenix.activity.R;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.widgets.dialogs.DurationDialogFragment;

public class DurationChooserTextView extends WeldenixTextView {
    private Duration mDuration;
    private Fragment mFragment;

    public DurationChooserTextView(Context context) {
        super(context, null, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public DurationChooserTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    /**
     * Like the others, this constructor applies chooserInitiatorStyle as the default style
     * attribute; the defStyle argument is not used.
     */
    public DurationChooserTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public void initialize() {
        OnClickListener mOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                DurationDialogFragment frag = DurationDialogFragment.newInstance(mDuration.getHours(), mDuration.getMinutes());
                frag.show(mFragment.getFragmentManager(), "duration");
                frag.setDurationDialogListener(new DurationDialogFragment.DurationSetListener() {
                    @Override
                    public void onDurationSet(int hours, int mins) {
                            // Changes the bound Duration in place, so anyone holding that object
                            // sees the new values; bind then redraws the text.
                            mDuration.setHours(hours);
                            mDuration.setMinutes(mins);
                            bind(mDuration);
                    }
                }) ;
            }
        };
        setOnClickListener(mOnClickListener);
    }

    public void init(Duration duration, Fragment fragment) {
        bind(duration);
        mFragment = fragment;
    }

    public void bind(Duration duration) {
        // A null duration is ignored, which keeps the previous value and text.
        if (duration != null) {
            this.mDuration = duration;
            this.setText(duration.toString());
        }
    }

    public Duration getDuration() {
        return mDuration;
    }

    /**
     * Unlike bind, this stores the duration without updating the displayed text.
     */
    public void setDuration(Duration duration) {
        this.mDuration = duration;
    }
}
