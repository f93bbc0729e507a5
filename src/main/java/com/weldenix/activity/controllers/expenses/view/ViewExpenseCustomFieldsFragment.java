/*
 * Supplies the custom fields of the Disbursement from the fragment arguments to the base
 * custom-fields fragment, and uses the Disbursement group type to pick the field group. The
 * disbursement is set in onCreate before the base class's onCreate.
 */
package com.weldenix.activity.controllers.expenses.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.Disbursement;

import java.util.List;

/**
 * @see ViewCustomFieldsBaseFragment
 */
public class ViewExpenseCustomFieldsFragment extends ViewCustomFieldsBaseFragment {
	private Disbursement disbursement;

	@Override
	protected List<CustomField> getCustomFields() {
		return disbursement.getCustomFields();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();

		if (args != null) {
			// With no arguments the field stays null, and getCustomFields would then dereference
			// null.
			disbursement = (Disbursement) args.getParcelable("com.weldenix.activity.controllers.tasks.view.ViewExpenseDetailsBaseFragment.disbursement");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getEntryGroupType() {
		return ECustomFieldGroupType.Disbursement.getType();
	}
}
