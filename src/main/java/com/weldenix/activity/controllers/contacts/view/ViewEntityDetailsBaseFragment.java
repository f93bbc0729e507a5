package com.weldenix.activity.controllers.contacts.view;

import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.RestService;

/**
 * Details page of the contact view. It reads the person or company from its arguments and owns a
 * SpiceManager started while the fragment is started.
 */
public class ViewEntityDetailsBaseFragment extends BaseFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected Entity mEntity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mEntity = args.getParcelable("ViewEntityDetailsBaseFragment entity");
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
