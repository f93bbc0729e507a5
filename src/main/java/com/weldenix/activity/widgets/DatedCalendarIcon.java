/*
 * Draws a blank calendar icon as background with the day of the month laid over it in a TextView
 * from its own layout; every constructor inflates it and starts in the unset state.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldenix.activity.R;

public class DatedCalendarIcon extends FrameLayout {
    private TextView mDay;


    public DatedCalendarIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DatedCalendarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DatedCalendarIcon(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dated_calendar_icon, this);
        setBackgroundResource(R.drawable.ic_events_blank);

        mDay = (TextView) findViewById(R.id.day);
        setDayOfMonth(-1);
    }

    public void setDayOfMonth(int dayOfMonth) {
        String dayOfMonthDisplay;
        // -1 is the unset marker used at construction; any other value, even 0 or 40, is shown as
        // given.
        if(dayOfMonth == -1) {
            // If the day isn't set yet, show 1 for display purposes only
            dayOfMonthDisplay = "1";
        } else {
            dayOfMonthDisplay = String.valueOf(dayOfMonth);
        }
        mDay.setText(dayOfMonthDisplay);
    }
}
