/*
 * Connects the tag-editing base fragment to the project passed in the arguments: its tags are read
 * from that project and written back to it, and the tag type is given as "Project".
 */
package com.weldenix.activity.controllers.projects.edit;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.EditTagsBaseFragment;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.network.holders.Tag;

import java.util.List;

public class ProjectEditTagsFragment extends EditTagsBaseFragment {
    private static final String TAG = "ProjectEditTagsFragment";

    private ProjectResponse mProject;

    @Override
    protected void setEntryTag(List<Tag> projectTags) {
        mProject.setTags(projectTags);
    }

    @Override
    protected List<Tag> getEntryTags() {
        return mProject.getTags();
    }

    @Override
    protected String getTagType() {
        return "Project";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Assigned before super.onCreate runs, so any use of getEntryTags during the base
            // onCreate already sees the project; without arguments mProject stays null.
            mProject = args.getParcelable(Constants.PREFERENCE_PROJECT);
        }

        super.onCreate(savedInstanceState);
    }

}
