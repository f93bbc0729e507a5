package com.weldenix.activity.controllers.expenses.edit;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.FragmentAttachedToSpicedActivity;
import com.weldenix.activity.network.holders.Disbursement;

/**
 * Reads the expense from the arguments; it stays null when the arguments or the key are absent.
 */
public class ExpenseBaseEditFragment extends FragmentAttachedToSpicedActivity {

    protected Disbursement mDisbursement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDisbursement = args.getParcelable(Constants.PREFERENCE_DISBURSEMENT);
        }
    }
}
