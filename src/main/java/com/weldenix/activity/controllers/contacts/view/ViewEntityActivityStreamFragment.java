/*
 * Activity-stream tab for a contact entity. It reads the entity that the hosting pager put in its
 * arguments and gives the base stream only that entity's ID, with the entry and lead IDs fixed at
 * 0.
 */
package com.weldenix.activity.controllers.contacts.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewActivityStreamBaseFragment;
import com.weldenix.activity.models.Entity;

public class ViewEntityActivityStreamFragment extends ViewActivityStreamBaseFragment {

    private static final String TAG = "ViewEntityActivityStreamFragment";

    protected Entity entity;

    @Override
    protected int getEntryId() {
        return 0;
    }

    @Override
    protected int getEntityId() {
        return entity.getEntityID();
    }

    @Override
    protected int getLeadId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            entity = args.getParcelable("ViewEntityDetailsBaseFragment entity");
        }
        // Runs after the entity is read, so the entity is already set when the base onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
