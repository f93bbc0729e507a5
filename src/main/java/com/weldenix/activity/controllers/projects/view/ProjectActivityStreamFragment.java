/*
 * Supplies the activity-stream base fragment with the project from the arguments. The project's id
 * is used as the entry id, and the entity id and lead id are both fixed at 0.
 */
package com.weldenix.activity.controllers.projects.view;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.ViewActivityStreamBaseFragment;
import com.weldenix.activity.network.holders.ProjectResponse;

public class ProjectActivityStreamFragment extends ViewActivityStreamBaseFragment {
    private static final String TAG = "ProjectActivityStreamFragment";

    protected ProjectResponse project;

    @Override
    protected int getEntryId() {
        return project.getId();
    }

    @Override
    protected int getEntityId() {
        // Fixed at 0, like getLeadId, so getEntryId is the only one of the three that carries a
        // value from the project.
        return 0;
    }

    @Override
    protected int getLeadId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // project is read before super.onCreate. With no arguments it stays null, and getEntryId
        // throws.
        Bundle args = getArguments();
        if (args != null) {
            project = args.getParcelable(Constants.PREFERENCE_PROJECT);
        }

        super.onCreate(savedInstanceState);
    }

}
