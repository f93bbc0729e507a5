package com.weldenix.activity.controllers.projects.edit;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.FragmentAttachedToSpicedActivity;
import com.weldenix.activity.network.holders.ProjectResponse;

/**
 * Reads the project from the arguments; it stays null when the arguments or the key are absent.
 */
public class ProjectBaseEditFragment extends FragmentAttachedToSpicedActivity {

    protected ProjectResponse mProject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mProject = args.getParcelable(Constants.PREFERENCE_PROJECT);
        }
    }
}
