/*
 * Subclasses inherit the Event parsed from the arguments and send their requests through
 * spiceManager, which runs only between onStart and onStop.
 */
package com.weldenix.activity.controllers.tasks.edit;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.network.RestService;

/**
 * Task edit page that owns a SpiceManager, started while the fragment is started.
 */
public class TaskBaseEditNetworkFragment extends TaskBaseEditFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);

    @Override
    public void onStart() {
        super.onStart();
        // The isStarted check keeps a repeated onStart from starting the manager twice; it starts
        // with the hosting activity as its context.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            // Stopping here ends the manager whenever the page leaves the screen, and the next
            // onStart starts it again.
            spiceManager.shouldStop();
        }
    }
}
