/*
 * Lets the user edit a support case's custom fields through EditCustomFieldsBaseFragment. onCreate
 * takes the case from the "supportcase-object" argument before the base class's onCreate runs. The
 * overridden hooks then give the base class the case's entry id, field list, photo path
 * references, type string and group type. setEntryCustomField writes the base class's edited
 * mCustomFields list back into the case.
 */
package com.weldenix.activity.controllers.cases.edit;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;

import com.weldenix.activity.controllers.EditCustomFieldsBaseFragment;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;

import java.util.List;

public class CaseEditCustomFieldsFragment extends EditCustomFieldsBaseFragment implements EditFormFragment {
	private static final String TAG = CaseEditCustomFieldsFragment.class.getSimpleName();
	private SupportCase mCase;

	private PhotoChooserViewImpl photoChooser;

	@Override
	protected int getEntryId() {
		return mCase.getEntryID();
	}

	@Override
	protected int getEntityId() {
		// Always returns a fixed 0 instead of a value taken from the case.
		return 0;
	}

	@Override
	protected List<CustomField> getCustomFields() {
		return mCase.getCustomFields();
	}

	@Override
	protected SparseArray<PhotoChooserViewImpl> getBitmapPathReferenceObject() {
		return mCase.getBitmapReferencePath();
	}

	@Override
	protected String getCustomFieldType() {
		return "Support_Case";
	}

	@Override
	protected void setEntryCustomField() {
		mCase.setCustomFields(mCustomFields);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The case is read before super.onCreate so the hooks already have it while the base class
		// sets up. If the argument is missing, mCase stays null and every hook that reads from it
		// would throw.
		Bundle args = getArguments();
		if (args != null) {
			mCase = args.getParcelable("supportcase-object");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void removeFocusFromViews() {
		super.removeFocusFromViews();
		// Runs after the base class's own clearing and reaches only direct EditText children of
		// gridLayout, not EditTexts nested inside other child views.
		for (int i = 0; i < gridLayout.getChildCount(); i++) {
			if (gridLayout.getChildAt(i) instanceof EditText) {
				EditText editText = (EditText) gridLayout.getChildAt(i);
				editText.clearFocus();
			}
		}
	}

	@Override
	protected int getEntryGroupType() {
		return ECustomFieldGroupType.Support_Case.getType();
	}
}
