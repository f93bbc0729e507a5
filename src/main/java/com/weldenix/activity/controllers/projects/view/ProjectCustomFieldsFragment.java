/*
 * Supplies the custom-fields base fragment with the project from the arguments, giving it that
 * project's custom field list and the Project group type.
 */
package com.weldenix.activity.controllers.projects.view;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.ViewCustomFieldsBaseFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.ProjectResponse;

import java.util.List;

public class ProjectCustomFieldsFragment extends ViewCustomFieldsBaseFragment {
    protected ProjectResponse project;

    @Override
    protected List<CustomField> getCustomFields() {
        return project.getCustomFields();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // Stored before super.onCreate so the getters already see the project if the base
            // calls them there; missing arguments leave project null, and getCustomFields would
            // then throw.
            project = args.getParcelable(Constants.PREFERENCE_PROJECT);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Project.getType();
    }

}
