/*
 * Holds the expense passed in its arguments for the expense view's pages, null when the arguments
 * or the key are absent. It runs its own SpiceManager from onStart to onStop.
 */
package com.weldenix.activity.controllers.expenses.view;

import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Disbursement;

/**
 * Details page of the expense view. It reads the expense from its arguments and owns a
 * SpiceManager started while the fragment is started.
 */
public class ViewExpenseDetailsBaseFragment extends BaseFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected Disbursement disbursement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            disbursement = args.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewExpenseDetailsBaseFragment.disbursement");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isStarted checks keep start and shouldStop from being repeated for a manager already
        // in that state across start and stop cycles.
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
