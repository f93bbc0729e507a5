package com.weldenix.activity.widgets;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog that opens at the "initial_date" argument (epoch milliseconds), or at today
 * without it. The listener is a plain field, so it is null after recreation.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String ARG_INITIAL_DATE = "initial_date";

    private DatePickerListener mListener;

    public interface DatePickerListener {
        /**
         * The month is zero-based, as in Calendar.
         */
        void onDateSet(int year, int month, int day);
    }

    public DatePickerFragment() {
    }

    public void setDatePickerListener(DatePickerListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar cal = Calendar.getInstance();
        if (getArguments() != null && getArguments().containsKey(ARG_INITIAL_DATE)) {
            cal.setTimeInMillis(getArguments().getLong(ARG_INITIAL_DATE));
        }
        return new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mListener != null)
            mListener.onDateSet(year, month, dayOfMonth);
    }
}
