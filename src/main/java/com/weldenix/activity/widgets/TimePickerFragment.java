package com.weldenix.activity.widgets;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker dialog that opens at the time of the "initial_date" argument (epoch milliseconds),
 * or at now without it. The listener is a plain field, so it is null after recreation.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static final String ARG_INITIAL_DATE = "initial_date";

    private TimePickerListener mListener;

    public interface TimePickerListener {
        void onTimeSet(int hour, int minutes);
    }

    public TimePickerFragment() {
    }

    public void setTimePickerListener(TimePickerListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        if (getArguments() != null && getArguments().containsKey(ARG_INITIAL_DATE)) {
            cal.setTimeInMillis(getArguments().getLong(ARG_INITIAL_DATE));
        }
        return new TimePickerDialog(getActivity(), this, cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mListener != null)
            mListener.onTimeSet(hourOfDay, minute);
    }
}
