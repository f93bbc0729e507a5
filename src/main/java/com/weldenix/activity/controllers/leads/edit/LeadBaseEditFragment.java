package com.weldenix.activity.controllers.leads.edit;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.FragmentAttachedToSpicedActivity;
import com.weldenix.activity.models.LeadResponse;

/**
 * Reads the lead from the arguments; it stays null when the arguments or the key are absent.
 */
public class LeadBaseEditFragment extends FragmentAttachedToSpicedActivity {

    protected LeadResponse mLead;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mLead = args.getParcelable(Constants.PREFERENCE_LEAD);
        }
    }
}
