package com.weldenix.activity.controllers.tasks.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.Event;

import java.util.List;

public class ViewTaskCustomFieldsFragment extends ViewCustomFieldsBaseFragment {

    private Event event;

    @Override
    protected List<CustomField> getCustomFields() {
        return event.getCustomFields();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The key is shared with ViewTaskFragment.getItem. If arguments are missing, event
            // stays null and getCustomFields would fail.
            event = args.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.ToDo.getType();
    }
}
