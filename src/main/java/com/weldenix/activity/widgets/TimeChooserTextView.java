/*
 * Text view that shows a time taken from a Date and, when clicked, opens a TimePickerFragment
 * seeded with that date; the chosen hour and minute are written back into the same Date. init
 * supplies the display format, the date and the fragment whose manager shows the picker, and
 * without that fragment a click does not show the picker. After a pick, bind refreshes the text
 * and the two listeners receive the server-format string and the Date itself. With no date bound,
 * the view shows a faint clock icon instead of text.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import com.weldenix.activity.R;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.ViewHelper;

import java.util.Calendar;
import java.util.Date;

public class TimeChooserTextView extends WeldenixTextView {
    private Fragment mFragment;
    private Date mDate;
    private Drawable icon;
    private String mDisplayFormat;
    private TimeChooserListener mListener;
    private OnTimeChangeListener mTimeChangeListener;
    public interface TimeChooserListener {
        public void onTimeSet(String date);
    }
    public interface OnTimeChangeListener {
        public void onChange(Date date);
    }

    /**
     * Each constructor passes R.attr.chooserInitiatorStyle as the default style and then builds
     * the icon and click handler.
     */
    public TimeChooserTextView(Context context) {
        super(context, null, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public TimeChooserTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public TimeChooserTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    private void initialize() {
        icon = ViewHelper.prepareChooserDrawable(getContext(), R.drawable.ic_access_time_black_18dp);
        // Alpha 32 out of 255 makes the icon faint; it is only shown while no date is bound.
        icon.setAlpha(32);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerFragment frag = new TimePickerFragment();

                frag.setTimePickerListener(new TimePickerFragment.TimePickerListener() {
                    @Override
                    public void onTimeSet(int hour, int minutes) {
                        // Only an existing date is changed; the click handler below sets one
                        // before the picker opens.
                        if (mDate != null) {
                            // The deprecated Date setters change hour and minute in place and keep
                            // the day, so the object the caller passed to init or bind is modified
                            // too.
                            mDate.setHours(hour);
                            mDate.setMinutes(minutes);
                            bind(mDate);
                            // Listeners get the text in the server transfer format first, then the
                            // Date object.
                            String output = DateTimeUtils.dateToServerDateTransferFormat(mDate);
                            if (mListener != null)
                                mListener.onTimeSet(output);
                            if (mTimeChangeListener != null)
                                mTimeChangeListener.onChange(mDate);
                        }
                    }
                });

                // Supply the initial time as an argument.
                Bundle bundle = new Bundle();
                // With no date yet the picker starts at the current time, and that time stays in
                // mDate even if the picker is then dismissed.
                if (mDate == null) {
                    Calendar cal = Calendar.getInstance();
                    mDate = cal.getTime();
                }
                // Passed as epoch milliseconds under the key initial_date.
                bundle.putLong("initial_date", mDate.getTime());
                frag.setArguments(bundle);

                // The picker is shown through the host fragment's manager only after init has
                // supplied that fragment.
                if (mFragment != null)
                    frag.show(mFragment.getFragmentManager(), "datepicker");
            }

        });
    }

    public void init(Date date, String displayFormat, Fragment fragment) {
        // Format and fragment are stored before bind so the first text already uses the new
        // format.
        mDisplayFormat = displayFormat;
        mFragment = fragment;
        bind(date);
    }

    /**
     * Bind a date to the textview. If the date is null, show the chooser icon to prompt the user to pick a date.
     *
     * @param date  date that will be displayed in the view.
     * @return      The String representation of the date (using the display format). Returns empty string if date is null.
     * */
    public String bind(Date date) {
        String displayText = "";
        // A null date keeps the earlier mDate and text and only adds the icon.
        if (date != null) {
            this.mDate = date;
            displayText =  DateTimeUtils.dateToDisplayDateFormat(mDate, mDisplayFormat);
            setText(displayText);
            // Removes the icon once a date is shown.
            setCompoundDrawables(null, null, null, null);
        }
        else
            setCompoundDrawables(null, null, this.icon, null);

        return displayText;
    }

    public void setTimeChooserListener(TimeChooserListener listener) {
        this.mListener = listener;
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        mTimeChangeListener = listener;
    }

    /**
     * May hold a time set by the picker or the current time set by a click, not only the date
     * passed in.
     */
    public Date getDate() {
        return mDate;
    }
}
