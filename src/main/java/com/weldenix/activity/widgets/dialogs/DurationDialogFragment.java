/*
 * newInstance puts the starting hours and minutes in the arguments. onCreateDialog inflates
 * dialog_duration, sets each picker's range before its value and keeps the pickers in fields, so
 * the OK handler can read them when pressed. Cancel has a null listener, so it only closes the
 * dialog.
 */
package com.weldenix.activity.widgets.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.weldenix.activity.R;

/**
 * Hours (0 to 99) and minutes (0 to 59) picker. OK reports both to the listener, which is a plain
 * field and so null after recreation.
 */
public class DurationDialogFragment extends DialogFragment {
    public static final String KEY_HOURS = "hours";
    public static final String KEY_MINUTES = "minutes";

    private DurationSetListener mListener;
    private NumberPicker mHours;
    private NumberPicker mMinutes;

    public interface DurationSetListener {
        void onDurationSet(int hours, int mins);
    }

    public static DurationDialogFragment newInstance(int hours, int minutes) {
        DurationDialogFragment f = new DurationDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_HOURS, hours);
        args.putInt(KEY_MINUTES, minutes);
        f.setArguments(args);

        return f;
    }

    public DurationDialogFragment() {
        super();
    }

    public void setDurationDialogListener(DurationSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_duration, null);
        mHours = (NumberPicker) view.findViewById(R.id.hours);
        mMinutes = (NumberPicker) view.findViewById(R.id.minutes);

        // The bounds go first because setValue fits its argument into the picker's current range,
        // so an argument above 99 hours or 59 minutes is not shown as given.
        mHours.setMinValue(0);
        mHours.setMaxValue(99);
        // A missing key reads as 0, so the picker starts at zero.
        mHours.setValue(getArguments().getInt(KEY_HOURS));
        mMinutes.setMinValue(0);
        mMinutes.setMaxValue(59);
        mMinutes.setValue(getArguments().getInt(KEY_MINUTES));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is read when OK is pressed, so it may be set after show;
                        // the values are the pickers' values at that moment, within the ranges set
                        // above.
                        if (mListener != null)
                            mListener.onDurationSet(mHours.getValue(), mMinutes.getValue());
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
