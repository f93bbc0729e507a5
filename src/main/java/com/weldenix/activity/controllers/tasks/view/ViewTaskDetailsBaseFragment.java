package com.weldenix.activity.controllers.tasks.view;

import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Event;

/**
 * Details page of the task, event and timesheet views. It reads the event from its arguments and
 * owns a SpiceManager started while the fragment is started.
 */
public class ViewTaskDetailsBaseFragment extends BaseFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            event = args.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewTaskDetailsBaseFragment.event");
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
