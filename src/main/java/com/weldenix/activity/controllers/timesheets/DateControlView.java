/*
 * Provides a horizontal bar that shows a date with its weekday and a label for today, tomorrow or
 * yesterday. The view starts on the current moment. It never picks a date itself: tapping the
 * calendar icon only notifies the listener. The caller then supplies the new date through setDate.
 * Because setDate changes only the date text, the caller must also call refreshTimesheet to update
 * the relative label.
 */
package com.weldenix.activity.controllers.timesheets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.DateTimeUtils2;

import java.util.Calendar;
import java.util.Date;

public class DateControlView extends LinearLayout {
    private TextView mSelectedDate;
    private TextView mDayRelativeTodayView;
    private ImageView mChooseDate;
    private Date mDate;
    private OnDateChooserListener mListener;

    public interface OnDateChooserListener {
        public void onDateSelected();
    }

    public void setDate(Date date) {
        mDate = date;
        // date must not be null, since its time is read straight away.
        mSelectedDate.setText(DateTimeUtils2.formatDateTime(getContext(), mDate.getTime(), DateTimeUtils2.FORMAT_DATE_WEEKDAY));

    }

    public DateControlView(Context context) {
        super(context);
        init();
    }

    public DateControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setDateChooserListener(OnDateChooserListener listener) {
        mListener = listener;
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.space_medium);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(getResources().getColor(R.color.event_bg));

        LayoutInflater.from(getContext()).inflate(R.layout.timesheet_date_control, this);

        mSelectedDate = (TextView) findViewById(R.id.date);
        // Defaults to the current moment so the bar shows today until setDate is called.
        mDate = Calendar.getInstance().getTime();
        mSelectedDate.setText(DateTimeUtils2.formatDateTime(getContext(), mDate.getTime(), DateTimeUtils2.FORMAT_DATE_WEEKDAY));

        mDayRelativeTodayView = (TextView) findViewById(R.id.day_relative_today);

        mChooseDate = (ImageView) findViewById(R.id.calendar);
        mChooseDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a listener has been set.
                if (mListener != null) {
                    mListener.onDateSelected();
                }
            }
        });

        // Runs after the relative-day view is looked up, because it writes into that view.
        refreshTimesheet();
    }

    public void refreshTimesheet() {
        // Dates more than one day from today get an empty label, which clears any earlier text.
        String dayRelativeToday = "";
        if (DateTimeUtils.isToday(mDate)) {
            dayRelativeToday = "Today";
        } else if (DateTimeUtils.isTomorrow(mDate)) {
            dayRelativeToday = "Tomorrow";
        } else if (DateTimeUtils.isYesterday(mDate)) {
            dayRelativeToday = "Yesterday";
        }

        mDayRelativeTodayView.setText(dayRelativeToday);
    }

    public Date getDate() {
        return mDate;
    }
}
