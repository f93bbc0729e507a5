package com.weldenix.activity.controllers.cases.view;

import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.SupportCase;

/**
 * Details page of the case view. It reads the case from its arguments and owns a SpiceManager
 * started while the fragment is started.
 */
public class ViewCaseDetailsBaseFragment extends BaseFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected SupportCase mCase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCase = args.getParcelable("com.weldenix.activity.controllers.cases.view.ViewCaseDetailsBaseFragment.case");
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
