/*
 * Custom-fields page of the expense editor. It takes the record from its arguments and answers the
 * base class's hooks from it: entry id, field list, photo references, field type and group type.
 * setEntryCustomField writes the edited list back into the record.
 */
package com.weldenix.activity.controllers.expenses.edit;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;

import com.weldenix.activity.controllers.EditCustomFieldsBaseFragment;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;

import java.util.List;

public class ExpenseEditCustomFieldsFragment extends EditCustomFieldsBaseFragment implements EditFormFragment {
    private static final String TAG = "ExpenseEditCustomFieldsFragment";

    private Disbursement mDisbursement;
    private PhotoChooserViewImpl photoChooser;

    @Override
    protected int getEntryId() {
        return mDisbursement.getEntryID();
    }

    @Override
    protected int getEntityId() {
        // Always 0 here; this page's custom fields are tied to the entry id, not to an entity.
        return 0;
    }

    @Override
    protected List<CustomField> getCustomFields() {
        return mDisbursement.getCustomFields();
    }

    @Override
    protected SparseArray<PhotoChooserViewImpl> getBitmapPathReferenceObject() {
        return mDisbursement.getBitmapReferencePath();
    }

    @Override
    protected String getCustomFieldType() {
        return "Disbursement";
    }

    @Override
    protected void setEntryCustomField() {
        // Copies the base class's edited list into the record that the activity later sends.
        mDisbursement.setCustomFields(mCustomFields);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The record is read before super.onCreate, so it is already set when the base class's
        // creation runs.
        Bundle args = getArguments();
        if (args != null) {
            mDisbursement = args.getParcelable("disbursement-object");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Disbursement.getType();
    }

    @Override
    public void removeFocusFromViews() {
        super.removeFocusFromViews();
        // Only direct EditText children of the grid lose focus; EditTexts nested inside other
        // children are not reached.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            if (gridLayout.getChildAt(i) instanceof EditText) {
                EditText editText = (EditText) gridLayout.getChildAt(i);
                editText.clearFocus();
            }
        }
    }
}
