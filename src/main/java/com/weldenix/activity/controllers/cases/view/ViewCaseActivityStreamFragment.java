/*
 * Shows a support case's activity stream: the base stream fragment asks getEntryId for the case's
 * entry id, while the entity and lead ids are fixed at 0.
 */
package com.weldenix.activity.controllers.cases.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewActivityStreamBaseFragment;
import com.weldenix.activity.network.holders.SupportCase;

public class ViewCaseActivityStreamFragment extends ViewActivityStreamBaseFragment {

	private static final String TAG = ViewCaseActivityStreamFragment.class.getSimpleName();
	protected SupportCase mCase;
	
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
            // This is the same key that ViewCaseFragment.getItem uses when it builds this page's
            // arguments, and it is read before super.onCreate so mCase is already set for the base
            // class.
            mCase = (SupportCase) args.getParcelable("com.weldenix.activity.controllers.cases.view.ViewCaseDetailsBaseFragment.case");
        }
        super.onCreate(savedInstanceState);
  	}
}
