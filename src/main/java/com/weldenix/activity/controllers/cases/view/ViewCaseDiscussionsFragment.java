/*
 * Shows the discussions of one support case: onCreate reads the case from the arguments, then the
 * base discussions fragment takes its entry id from getEntryId, with the entity and lead ids fixed
 * at 0.
 */
package com.weldenix.activity.controllers.cases.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewDiscussionsBaseFragment;
import com.weldenix.activity.network.holders.SupportCase;

public class ViewCaseDiscussionsFragment extends ViewDiscussionsBaseFragment {

    private static final String TAG = ViewCaseDiscussionsFragment.class.getSimpleName();
    SupportCase mCase;

    @Override
    protected int getEntryId() {
        return mCase.getEntryID();
    }

    @Override
    protected int getEntityId() {
        return 0;
    }

    @Override
    protected int getLeadId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mCase = (SupportCase) args.getParcelable("com.weldenix.activity.controllers.cases.view.ViewCaseDetailsBaseFragment.case");
        }
        // Called after mCase is set, so the base onCreate already has the case.
        super.onCreate(savedInstanceState);
    }
}
