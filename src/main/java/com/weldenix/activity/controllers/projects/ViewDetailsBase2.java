package com.weldenix.activity.controllers.projects;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.SpicedController;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.ProjectResponse;

/**
 * Base of the project editor's members, billing and settings pages. It reads the project from its
 * arguments, so edits land in the object the activity holds, and owns a SpiceManager started while
 * the fragment is started.
 */
public class ViewDetailsBase2 extends Fragment implements SpicedController {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected ProjectResponse project;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            project = args.getParcelable(Constants.PREFERENCE_PROJECT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    @Override
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }
}
