/*
 * Shows a date as text and opens a DatePickerFragment on tap to change it. init sets the starting
 * date, display format and the host fragment whose fragment manager shows the picker, so it has to
 * run before the first tap. A picked date replaces the year, month and day of the current date, is
 * shown through bind, and is reported to two optional listeners, one getting the server transfer
 * string, the other the Date.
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

public class DateChooserTextView extends WeldenixTextView {
    private final static String TAG = DateChooserListener.class.getSimpleName();

    private Date mDate;
    private OnDateChangeListener mDateChangeListener;
    private Drawable icon;
    private String mDisplayFormat;
    private Fragment mFragment;
    private DateChooserListener mListener;

    public interface DateChooserListener {
        void onDateSet(String output);
    }

    public DateChooserTextView(Context context) {
        // Every constructor uses chooserInitiatorStyle as its default style attribute.
        super(context, null, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public DateChooserTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public DateChooserTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    private void initialize() {
        // The icon is shown only while no date is bound.
        icon = ViewHelper.prepareChooserDrawable(getContext(), R.drawable.ic_events);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment frag = new DatePickerFragment();
                frag.setDatePickerListener(new DatePickerFragment.DatePickerListener() {
                    @Override
                    public void onDateSet(int year, int month, int day) {
                        Calendar cal = Calendar.getInstance();
                        // The click handler fills mDate before the picker opens, so the time of
                        // day carried over is the old one or the moment of the click.
                        cal.setTime(mDate);
                        cal.set(year, month, day);
                        mDate = cal.getTime();

                        bind(mDate);

                        String output = DateTimeUtils.dateToServerDateTransferFormat(mDate);
                        // Listeners are called after the text is updated, so getDateString already
                        // gives the new value.
                        if (mListener != null) mListener.onDateSet(output);
                        if (mDateChangeListener != null) mDateChangeListener.onChange(mDate);
                    }
                });

                Bundle bundle = new Bundle();
                if (mDate == null) {
                    // With no date yet the picker starts at now, and mDate keeps that value even
                    // if the picker is dismissed.
                    mDate = Calendar.getInstance().getTime();

                }
                // Passes the start as epoch milliseconds under the key initial_date.
                bundle.putLong("initial_date", mDate.getTime());
                frag.setArguments(bundle);

                if (mDate != null){
                    frag.show(mFragment.getFragmentManager(), "datepicker");
                }
            }
        });
    }

    public String bind(Date date) {
        String displayText = "";
        // A null date keeps the previous mDate and text and only brings back the icon; otherwise
        // the text is formatted with mDisplayFormat and the icon removed. Returns the shown text,
        // or empty for null.
        if (date != null) {
            mDate = date;
            displayText = DateTimeUtils.dateToDisplayDateFormat(mDate, mDisplayFormat);

            setText(displayText);
            setCompoundDrawables(null, null, null, null);
        } else {
            setCompoundDrawables(null, null, icon, null);
        }
        return displayText;
    }

    public void init(Date date, String displayFormat, Fragment fragment) {
        mDate = date;
        mDisplayFormat = displayFormat;
        mFragment = fragment;
        bind(date);
    }

    public void setDateChooserListener(DateChooserListener listener) { mListener = listener; }
    public void setOnDateChangeListener(OnDateChangeListener listener) { mDateChangeListener = listener; }

    public String getDateString() {
        String displayText = "";
        if (mDate != null) {
            // Formats without touching the view, giving an empty string while no date is set.
            displayText = DateTimeUtils.dateToDisplayDateFormat(mDate, mDisplayFormat);
        }
        return displayText;
    }

    public Date getDate() {
        return mDate;
    }

    public interface OnDateChangeListener {
        void onChange(Date date);
    }
}
