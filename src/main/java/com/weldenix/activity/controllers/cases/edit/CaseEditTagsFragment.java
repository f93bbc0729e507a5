/*
 * Lets the user edit a support case's tags through EditTagsBaseFragment. onCreate takes the case
 * from the "supportcase-object" argument before the base class's onCreate runs. The hooks then let
 * the base class read the case's tags, write the edited list back, and label them with the
 * "Support_Case" type.
 */
package com.weldenix.activity.controllers.cases.edit;

import android.os.Bundle;

import com.weldenix.activity.controllers.EditTagsBaseFragment;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.holders.Tag;

import java.util.List;

public class CaseEditTagsFragment extends EditTagsBaseFragment {
	private static final String TAG = CaseEditTagsFragment.class
			.getSimpleName();
	private SupportCase mCase;

	@Override
	protected void setEntryTag(List<Tag> projectTags) {
		mCase.setTags(projectTags);
	}

	@Override
	protected List<Tag> getEntryTags() {
		return mCase.getTags();
	}

	@Override
	protected String getTagType() {
		return "Support_Case";
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			mCase = args.getParcelable("supportcase-object");
		}
		super.onCreate(savedInstanceState);
	}
}
