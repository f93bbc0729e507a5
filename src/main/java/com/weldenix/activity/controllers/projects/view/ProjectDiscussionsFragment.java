/*
 * Discussions page of the project view pager: it reads the project parcel from its arguments and
 * gives the shared discussions base fragment that project's id as the entry id, with zero for the
 * entity and lead ids.
 */
package com.weldenix.activity.controllers.projects.view;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.ViewDiscussionsBaseFragment;
import com.weldenix.activity.network.holders.ProjectResponse;

public class ProjectDiscussionsFragment extends ViewDiscussionsBaseFragment {

    private static final String TAG = "ProjectDiscussionsFragment";

    ProjectResponse project;

    @Override
    protected int getEntityId() {
        return 0;
    }

    @Override
    protected int getLeadId() {
        return 0;
    }

    @Override
    protected int getEntryId() {
        return project.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            project = bundle.getParcelable(Constants.PREFERENCE_PROJECT);
        }
        // The project is read before super.onCreate, so it is already set if the base class calls
        // getEntryId while it is created.
        super.onCreate(savedInstanceState);
    }
}
