/*
 * Keeps one chosen date-time in sync with a date chooser and a time chooser, starting from a
 * server date string. Both choosers are initialized with the same Date and report edits back
 * through listeners. Those edits go to saveDate, so both views and the stored value change
 * together. The stored value is formatted back to the server transfer format on request,
 * optionally moved to UTC midnight for all-day events. setAllDay hides the time chooser and shows
 * the day at local midnight without changing the stored date.
 */
package com.weldenix.activity.presentation.presenters;

import android.support.v4.app.Fragment;
import android.view.View;

import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.TimeChooserTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeViewManager {

    private DateChooserTextView mDateChooser;
    private TimeChooserTextView mTimeChooser;
    private Date mDate;
    private Fragment mFragment;
    private Date mPrevDate;

    /**
     * dateUtc is parsed by DateTimeUtils2.serverToDate. The fragment is passed to both choosers
     * and kept so its activity can be used later when formatting.
     */
    public DateTimeViewManager(DateChooserTextView dateChooser, TimeChooserTextView timeChooser, String dateUtc, Fragment fragment) {
        mDateChooser = dateChooser;
        mTimeChooser = timeChooser;
        mDate = DateTimeUtils2.serverToDate(dateUtc);
        mFragment = fragment;

        // The date shows as day, short month name and year, and the time shows as a 12-hour clock
        // with an AM/PM marker.
        mDateChooser.init(mDate, "d-MMM-yyyy", fragment);
        mTimeChooser.init(mDate, "hh:mm a", fragment);
        mDateChooser.setOnDateChangeListener(new DateChooserTextView.OnDateChangeListener() {
            @Override
            public void onChange(Date newDate) {
                onDateChange(newDate);
            }
        });
        mTimeChooser.setOnTimeChangeListener(new TimeChooserTextView.OnTimeChangeListener() {
            @Override
            public void onChange(Date newTime) {
                onTimeChange(newTime);
            }
        });
    }

    private void onTimeChange(Date newTime) {
        saveDate(newTime);
    }

    public void onDateChange(Date newDate) {
        saveDate(newDate);
    }

    /**
     * Rebinds both choosers to the same instant, so picking a new date also refreshes the time
     * text and the other way round. The whole Date is replaced, not merged with the old time or
     * day.
     */
    public void saveDate(Date newDate) {
        mDateChooser.bind(newDate);
        mTimeChooser.bind(newDate);
        mDate = newDate;
    }

    /**
     * Returns null when no date is held, otherwise the exact stored instant in the server transfer
     * format. The fragment must be attached, since this reads its activity.
     */
    public String getServerDateDisplay() {
        String dateStr = null;
        if (mDate != null) {
            dateStr = DateTimeUtils2.formatDateTime(mFragment.getActivity(), mDate.getTime(), DateTimeUtils2.FORMAT_SERVER_TRANSFER);
        }
        return dateStr;
    }

    public String getServerDateDisplay(boolean isAllDay) {
        String dateStr = null;
        if (mDate != null) {
            long timeInMillis = mDate.getTime();
            if (isAllDay) {
                // Takes the day in the default time zone, as setAllDay shows it, and sends
                // midnight UTC of that day.
                Calendar local = Calendar.getInstance();
                local.setTime(mDate);
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // clear() zeroes the hour, minute, second and millisecond, so only the year, month
                // and day set next remain. For example, 14:30 local time on 5 March becomes 00:00
                // UTC on 5 March.
                cal.clear();
                cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
                timeInMillis = cal.getTimeInMillis();
            }
            dateStr = DateTimeUtils2.formatDateTime(mFragment.getActivity(), timeInMillis, DateTimeUtils2.FORMAT_SERVER_TRANSFER);
        }
        return dateStr;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * In all-day mode the date chooser shows local midnight of the held day, or of now if none is
     * held. mDate keeps its time of day, so turning all-day off rebinds both choosers to that
     * unchanged value. The held value is also copied to mPrevDate.
     */
    public void setAllDay(boolean isAllDay) {
        if (isAllDay) {
            mTimeChooser.setVisibility(View.GONE);
            if (mDate == null) {
                mDate = Calendar.getInstance().getTime();
            }
            //Convert to all day
            mPrevDate = mDate;
            Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
            mDateChooser.bind(cal.getTime());
        } else {
            mTimeChooser.setVisibility(View.VISIBLE);
            //Revert back to the stored date and time
            mDateChooser.bind(mDate);
            mTimeChooser.bind(mDate);
        }
    }
}
