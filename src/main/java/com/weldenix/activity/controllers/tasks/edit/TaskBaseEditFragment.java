package com.weldenix.activity.controllers.tasks.edit;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.FragmentAttachedToSpicedActivity;
import com.weldenix.activity.network.holders.Event;

/**
 * Reads the task, event or timesheet from the arguments; it stays null when the arguments or the
 * key are absent.
 */
public class TaskBaseEditFragment extends FragmentAttachedToSpicedActivity {

    protected Event mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTask = args.getParcelable(Constants.PREFERENCE_TASK);
        }
    }
}
