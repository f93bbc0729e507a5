/*
 * Gives the activity stream base fragment the expense's entry ID, taken from the Disbursement in
 * the fragment arguments; the entity and lead IDs are always 0. The disbursement is read in
 * onCreate before the base class's onCreate runs.
 */
package com.weldenix.activity.controllers.expenses.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewActivityStreamBaseFragment;
import com.weldenix.activity.network.holders.Disbursement;

public class ViewExpenseActivityStreamFragment extends ViewActivityStreamBaseFragment {
	private static final String TAG = "ViewExpenseActivityStreamFragment";
	protected Disbursement disbursement;

	@Override
	protected int getEntryId() {
		return disbursement.getEntryID();
	}

	@Override
	protected int getEntityId() {
		return 0;
	}

	@Override
	protected int getLeadId() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();

		if (args != null) {
			// The argument key is the same one used by the sibling expense view fragments; without
			// arguments the field stays null.
			disbursement = (Disbursement) args.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewExpenseDetailsBaseFragment.disbursement");
		}

		super.onCreate(savedInstanceState);
	}
}
