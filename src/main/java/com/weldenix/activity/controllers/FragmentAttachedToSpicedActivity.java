/*
 * Lets a fragment reuse the SpiceManager of its hosting activity by checking four host types in
 * order and taking the first that matches. If the host is none of them, the method returns a new
 * SpiceManager bound to RestService, which it does not start and which the activity does not
 * share.
 */
package com.weldenix.activity.controllers;

import android.support.v4.app.Fragment;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.network.RestService;

public class FragmentAttachedToSpicedActivity extends Fragment {
    private static final String TAG = FragmentAttachedToSpicedActivity.class.getSimpleName();

    protected SpiceManager getSpiceManagerFromActivity () {
        SpiceManager spiceManager;

        if (getActivity() instanceof BaseModuleAddEditActivity) {
            BaseModuleAddEditActivity activity = (BaseModuleAddEditActivity)this.getActivity();
            spiceManager = activity.getSpiceManager();
        } else if (getActivity() instanceof SimpleModuleAddEditActivity) {
            SimpleModuleAddEditActivity activity = (SimpleModuleAddEditActivity)this.getActivity();
            spiceManager = activity.getSpiceManager();
        } else if (getActivity() instanceof SpicedActivity) {
            SpicedActivity activity = (SpicedActivity)this.getActivity();
            spiceManager = activity.getSpiceManager();
        } else if (getActivity() instanceof SpicedController) {
            SpicedController controller =  (SpicedController)this.getActivity();
            spiceManager = controller.getSpiceManager();
        } else {
            // A new instance is made on each call in this case, so repeated calls return separate
            // managers.
            spiceManager = new SpiceManager(RestService.class);
        }

        return spiceManager;
    }

}
