package com.weldenix.activity.controllers.leads;

import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.RestService;

/**
 * Details page of the lead view. It reads the lead from its arguments and owns a SpiceManager
 * started while the fragment is started.
 */
public class ViewLeadDetailsBaseFragment extends BaseFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected LeadResponse lead;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            lead = args.getParcelable("args-lead");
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
