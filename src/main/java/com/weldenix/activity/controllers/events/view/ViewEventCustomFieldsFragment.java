/*
 * Shows an event's custom fields by giving the shared custom-field base fragment the event's field
 * list and the event group type. The event arrives as a parcelable in the fragment arguments.
 */
package com.weldenix.activity.controllers.events.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.Event;

import java.util.List;

public class ViewEventCustomFieldsFragment extends ViewCustomFieldsBaseFragment {
    private Event event;

    @Override
    protected List<CustomField> getCustomFields() {
        return event.getCustomFields();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The event is read before super.onCreate runs, so it is already set for any work the base
        // class does there; without arguments it stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // This key matches the one ViewEventFragment.getItem uses when it builds every page.
            event = bundle.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Event.getType();
    }
}
