package com.weldenix.activity.controllers.projects;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.ProjectResponse;

/**
 * Base of the project view's details and tree pages. It reads the project from its arguments and
 * owns a SpiceManager started while the fragment is started.
 */
public class ViewDetailsBase extends BaseFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected ProjectResponse project;
    protected ProgressBar pbar;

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
}
