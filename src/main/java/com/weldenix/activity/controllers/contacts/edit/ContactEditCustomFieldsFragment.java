/*
 * Supplies the entity-specific hooks that the custom field editing base class needs. The entity is
 * read from the arguments before super.onCreate, so it is already set if the base onCreate calls
 * the hooks. Field values come from the entity through getCustomFields and go back through
 * setEntryCustomField, and the entity's type picks both the type label and the group type.
 * removeFocusFromViews adds clearing focus on each direct EditText child of the grid.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;

import com.weldenix.activity.controllers.EditCustomFieldsBaseFragment;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;

import java.util.List;

public class ContactEditCustomFieldsFragment extends EditCustomFieldsBaseFragment implements EditFormFragment {
    private static final String TAG = "ContactEditCustomFieldsFragment";

    private PhotoChooserViewImpl photoChooser;

    private Entity mEntity;

    @Override
    protected int getEntryId() {
        // A fixed 0; the entity's own ID is given separately by getEntityId.
        return 0;
    }

    @Override
    protected int getEntityId() {
        return mEntity.getEntityID();
    }

    @Override
    protected List<CustomField> getCustomFields() {
        return mEntity.getCustomFields();
    }

    @Override
    protected SparseArray<PhotoChooserViewImpl> getBitmapPathReferenceObject() {
        return mEntity.getBitmapReferencePath();
    }

    @Override
    protected String getCustomFieldType() {
        // Any type other than company or person, such as employee or workgroup, falls back to the
        // label Entity.
        String customFieldType = "Entity";
        if(mEntity.getTypeInt() == EEntityFlags.Company.value())
            customFieldType = "Company";
        else if (mEntity.getTypeInt() == EEntityFlags.Person.value())
            customFieldType = "Person";

        return customFieldType;
    }

    @Override
    protected void setEntryCustomField() {
        mEntity.setCustomFields(mCustomFields);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mEntity must be set before super.onCreate, since that call may already use the hooks
        // above, and each of them dereferences mEntity.
        Bundle args = getArguments();
        if(args != null) {
            mEntity = args.getParcelable("entity-object");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        // Each entity type maps to the custom field group of the same name; All and any unlisted
        // type both map to the Entity group. Types are compared as enum values here, while
        // getCustomFieldType compares integer values.
        return mEntity.getType() == EEntityFlags.All ? ECustomFieldGroupType.Entity.getType() :
                mEntity.getType() == EEntityFlags.Company ? ECustomFieldGroupType.Company.getType() :
                mEntity.getType() == EEntityFlags.Person ? ECustomFieldGroupType.Person.getType() :
                mEntity.getType() == EEntityFlags.Employee ? ECustomFieldGroupType.Employee.getType() :
                mEntity.getType() == EEntityFlags.Workgroup ? ECustomFieldGroupType.Workgroup.getType() :
                ECustomFieldGroupType.Entity.getType();
    }

    @Override
    public void removeFocusFromViews() {
        super.removeFocusFromViews();

        // Only direct EditText children of the grid are reached; fields nested inside other child
        // layouts keep their focus.
        for(int i = 0; i < gridLayout.getChildCount(); i++) {
            if(gridLayout.getChildAt(i) instanceof EditText) {
                EditText editText = (EditText) gridLayout.getChildAt(i);
                editText.clearFocus();
            }
        }
    }
}
