package com.weldenix.activity.controllers.cases.edit;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.FragmentAttachedToSpicedActivity;
import com.weldenix.activity.network.holders.SupportCase;

/**
 * Reads the support case from the arguments; it stays null when the arguments or the key are
 * absent.
 */
public class CaseBaseEditFragment extends FragmentAttachedToSpicedActivity {

    protected SupportCase mCase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCase = args.getParcelable(Constants.PREFERENCE_CASE);
        }
    }
}
