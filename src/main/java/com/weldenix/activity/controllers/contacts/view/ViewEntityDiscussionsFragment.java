/*
 * Discussions tab for a contact entity. It reads the entity from the arguments the hosting pager
 * set and gives the base discussions fragment only that entity's ID, with the entry and lead IDs
 * fixed at 0.
 */
package com.weldenix.activity.controllers.contacts.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewDiscussionsBaseFragment;
import com.weldenix.activity.models.Entity;

public class ViewEntityDiscussionsFragment extends ViewDiscussionsBaseFragment {

    private static final String TAG = "ViewEntityDiscussionsFragment";

    Entity mEntity;

    @Override
    protected int getEntryId() {
        return 0;
    }

    @Override
    protected int getEntityId() {
        return mEntity.getEntityID();
    }

    @Override
    protected int getLeadId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mEntity = args.getParcelable("ViewEntityDetailsBaseFragment entity");
        }
        // Runs after the entity is read, so the entity is already set when the base onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
