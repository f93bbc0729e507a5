/*
 * Points the shared activity stream view at a single lead. onCreate takes the lead from the
 * "args-lead" argument before the base class is created, and getLeadId then supplies that lead's
 * id while the entity and entry ids are fixed at 0.
 */
package com.weldenix.activity.controllers.leads.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewActivityStreamBaseFragment;
import com.weldenix.activity.models.LeadResponse;

public class ViewLeadActivityStreamFragment extends ViewActivityStreamBaseFragment {
    private static final String TAG = ViewLeadActivityStreamFragment.class.getSimpleName();

    //region Member variables
    private LeadResponse lead;
    //endregion

    //region ViewActivityStreamBaseFragment abstract method implementations

    @Override
    protected int getLeadId() {
        return lead.getLeadID();
    }

    @Override
    protected int getEntityId() {
        // Only the lead id identifies what to show; the entity and entry getters return 0 here.
        return 0;
    }

    @Override
    protected int getEntryId() {
        return 0;
    }
    //endregion

    //region Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            lead = (LeadResponse) args.getParcelable("args-lead");
        }

        // The lead is read before super.onCreate so the id getters can answer if the base class
        // calls them during creation.
        super.onCreate(savedInstanceState);
    }

    //endregion
}
