/*
 * Shows the custom fields of one support case: the base fragment takes the field list from the
 * case held in mCase, and the support-case group type from getEntryGroupType.
 */
package com.weldenix.activity.controllers.cases.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.SupportCase;

import java.util.List;

public class ViewCaseCustomFieldsFragment extends ViewCustomFieldsBaseFragment {

    private SupportCase mCase;

    public ViewCaseCustomFieldsFragment() {
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Support_Case.getType();
    }

    @Override
    protected List<CustomField> getCustomFields() {
        return mCase.getCustomFields();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            // Reads the case under the key that ViewCaseFragment.getItem writes, before
            // super.onCreate, so the base class finds mCase already set when its onCreate runs.
            mCase = (SupportCase) args.getParcelable("com.weldenix.activity.controllers.cases.view.ViewCaseDetailsBaseFragment.case");
        }
        super.onCreate(savedInstanceState);
    }
}
