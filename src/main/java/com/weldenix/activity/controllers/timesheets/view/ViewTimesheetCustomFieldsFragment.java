/*
 * Shows the custom fields of one timesheet entry, taken from the Event that the host pager passes
 * in the arguments, and gives the base fragment the Journal group type.
 */
package com.weldenix.activity.controllers.timesheets.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.Event;

import java.util.List;

/**
 * Activity's fragment for timesheets custom fields.
 */
public class ViewTimesheetCustomFieldsFragment extends ViewCustomFieldsBaseFragment {
    private Event event;

    @Override
    protected List<CustomField> getCustomFields() {
        return event.getCustomFields();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The key matches the one ViewTimesheetFragment.getItem writes. It is read before
            // super.onCreate, so event is already set if the base class asks for fields while it
            // is being created.
            event = bundle.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Journal.getType();
    }
}
