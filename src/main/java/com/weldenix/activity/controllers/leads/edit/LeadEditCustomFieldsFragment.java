/*
 * Edits a lead's custom fields by answering the hooks of EditCustomFieldsBaseFragment from the
 * lead passed in its arguments. The lead's id, field list and photo references feed the base
 * class, and the field type is fixed as "Lead" with the Lead group type. setEntryCustomField
 * writes the edited list back into the same lead.
 */
package com.weldenix.activity.controllers.leads.edit;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;

import com.weldenix.activity.controllers.EditCustomFieldsBaseFragment;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;

import java.util.List;

public class LeadEditCustomFieldsFragment extends EditCustomFieldsBaseFragment implements EditFormFragment {

    private static final String TAG = LeadEditCustomFieldsFragment.class.getSimpleName();
    private PhotoChooserViewImpl photoChooser;
    private LeadResponse mLead;

    @Override
    protected int getEntryId() {
        return mLead.getLeadID();
    }

    @Override
    protected int getEntityId() {
        // Always 0 for a lead; the lead itself is identified by getEntryId.
        return 0;
    }

    @Override
    protected List<CustomField> getCustomFields() {
        return mLead.getCustomFields();
    }

    @Override
    protected SparseArray<PhotoChooserViewImpl> getBitmapPathReferenceObject() {
        return mLead.getBitmapReferencePath();
    }

    @Override
    protected String getCustomFieldType() {
        return "Lead";
    }

    @Override
    protected void setEntryCustomField() {
        mLead.setCustomFields(mCustomFields);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mLead is read before super.onCreate, so it is set before any base-class step that calls
        // the hooks above. Without arguments it stays null, and each hook that reads it throws a
        // NullPointerException.
        Bundle args = getArguments();
        if (args != null) {
            mLead = args.getParcelable("lead-object");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Lead.getType();
    }

    @Override
    public void removeFocusFromViews() {
        super.removeFocusFromViews();
        // Reaches only direct children of gridLayout that are EditText; a nested field is not
        // reached by this loop.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            if (gridLayout.getChildAt(i) instanceof EditText) {
                EditText editText = (EditText) gridLayout.getChildAt(i);
                editText.clearFocus();
            }
        }
    }

}
