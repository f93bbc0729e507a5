/*
 * Plugs a project into the shared custom-field editor. The base class reads the project's ID,
 * fields, photo references and group type through these overrides and hands the edited fields back
 * through setEntryCustomField. The project comes from the fragment arguments in onCreate.
 */
package com.weldenix.activity.controllers.projects.edit;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.EditCustomFieldsBaseFragment;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;

import java.util.List;

public class ProjectEditCustomFieldsFragment extends EditCustomFieldsBaseFragment implements EditFormFragment {

    private static final String TAG = "ProjectEditCustomFieldsFragment";
    private ProjectResponse mProject;
    private PhotoChooserViewImpl photoChooser;

    @Override
    protected int getEntryId() {
        return mProject.getId();
    }

    @Override
    protected int getEntityId() {
        // Projects report an entity ID of 0; the project itself is named by getEntryId.
        return 0;
    }

    @Override
    protected List<CustomField> getCustomFields() {
        return mProject.getCustomFields();
    }

    @Override
    protected SparseArray<PhotoChooserViewImpl> getBitmapPathReferenceObject() {
        return mProject.getBitmapReferencePath();
    }

    @Override
    protected String getCustomFieldType() {
        return "Project";
    }

    @Override
    protected void setEntryCustomField() {
        // mCustomFields is the base class's edited list, written back onto the project.
        mProject.setCustomFields(mCustomFields);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The project is read before super.onCreate, so it is already set when the base class's
        // own creation steps run.
        if (bundle != null)
            mProject = bundle.getParcelable(Constants.PREFERENCE_PROJECT);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Project.getType();
    }

    @Override
    public void removeFocusFromViews() {
        super.removeFocusFromViews();
        // Only direct children of gridLayout that are EditText are cleared here, on top of what
        // the base call clears.
        for(int x=0;x<gridLayout.getChildCount();x++) {
            if (gridLayout.getChildAt(x) instanceof EditText) {
                EditText editText = (EditText) gridLayout.getChildAt(x);
                editText.clearFocus();
            }
        }
    }
}
