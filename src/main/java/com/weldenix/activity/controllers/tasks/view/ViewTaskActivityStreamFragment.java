/*
 * Shows the activity stream for one task. onCreate reads the task's Event from the fragment
 * arguments before the base fragment's own onCreate runs. The ID getters then report the event's
 * entry ID, and 0 for the entity and lead IDs.
 */
package com.weldenix.activity.controllers.tasks.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewActivityStreamBaseFragment;
import com.weldenix.activity.network.holders.Event;

public class ViewTaskActivityStreamFragment extends ViewActivityStreamBaseFragment {

    private static final String TAG = "ViewTaskActivityStreamFragment";
    protected Event event;

    @Override
    protected int getEntryId() {
        // Throws if the arguments held no event, because the event field is left null in that
        // case.
        return event.getEntryID();
    }

    @Override
    protected int getEntityId() {
        return 0;
    }

    @Override
    protected int getLeadId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // This key must match the one ViewTaskFragment.getItem uses when it builds each tab's
            // arguments.
            event = args.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event");
        }

        super.onCreate(savedInstanceState);
    }
}
