/*
 * Custom-fields tab for a contact entity. It reads the entity from the arguments the hosting pager
 * set and hands the entity's custom fields to the base fragment. It also picks the custom-field
 * group that matches the entity's type.
 */
package com.weldenix.activity.controllers.contacts.view;

import android.os.Bundle;

import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Entity;

import java.util.List;

public class ViewEntityCustomFieldsFragment extends ViewCustomFieldsBaseFragment {

    private Entity mEntity;

    @Override
    protected List<CustomField> getCustomFields() {
        return mEntity.getCustomFields();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mEntity = args.getParcelable("ViewEntityDetailsBaseFragment entity");
        }
        // Runs after the entity is read, so the entity is already set when the base onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        // Each entity type maps to the custom-field group of the same name, so a Company entity
        // yields ECustomFieldGroupType.Company's value. All, and any type not listed, falls back
        // to the Entity group.
        return mEntity.getType() == EEntityFlags.All ? ECustomFieldGroupType.Entity.getType()
                : mEntity.getType() == EEntityFlags.Company ? ECustomFieldGroupType.Company.getType()
                : mEntity.getType() == EEntityFlags.Person ? ECustomFieldGroupType.Person.getType()
                : mEntity.getType() == EEntityFlags.Employee ? ECustomFieldGroupType.Employee.getType()
                : mEntity.getType() == EEntityFlags.Workgroup ? ECustomFieldGroupType.Workgroup.getType() : ECustomFieldGroupType.Entity.getType();
    }
}
