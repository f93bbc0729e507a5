/*
 * Supplies the shared custom field view with a lead's custom fields and the Lead group type.
 * onCreate reads the lead from the "args-lead" argument before the base class is created, so both
 * getters can answer from that point on.
 */
package com.weldenix.activity.controllers.leads.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.models.LeadResponse;

import java.util.List;

public class ViewLeadCustomFieldsFragment extends ViewCustomFieldsBaseFragment {
    private LeadResponse lead;

    //region ViewCustomFieldsBaseFragment abstract methods implementations

    @Override
    protected List<CustomField> getCustomFields() {
        return lead.getCustomFields();
    }

    @Override
    protected int getEntryGroupType() {
        // Tells the base class which custom field group the fields belong to, taken from
        // ECustomFieldGroupType.Lead.
        return ECustomFieldGroupType.Lead.getType();
    }

    //endregion

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            lead = args.getParcelable("args-lead");
        }

        super.onCreate(savedInstanceState);
    }
    //endregion

}
