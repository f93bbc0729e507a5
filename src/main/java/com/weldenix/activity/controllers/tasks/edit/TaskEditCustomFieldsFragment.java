package com.weldenix.activity.controllers.tasks.edit;

import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.EditCustomFieldsBaseFragment;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.ECustomFieldGroupType;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;

import java.util.List;

public class TaskEditCustomFieldsFragment extends EditCustomFieldsBaseFragment implements EditFormFragment {

    private static final String TAG = "TaskEditCustomFieldsFragment";
    private Event mTask;
    private PhotoChooserViewImpl photoChooser;

    @Override
    protected int getEntryId() {
        return mTask.getEntryID();
    }

    @Override
    protected int getEntityId() {
        // Always 0 here; the fields are tied to the entry id only.
        return 0;
    }

    @Override
    protected List<CustomField> getCustomFields() {
        return mTask.getCustomFields();
    }

    @Override
    protected SparseArray<PhotoChooserViewImpl> getBitmapPathReferenceObject() {
        return mTask.getBitmapReferencePath();
    }

    @Override
    protected String getCustomFieldType() {
        return "ToDo";
    }

    @Override
    protected void setEntryCustomField() {
        mTask.setCustomFields(mCustomFields);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The task is read before super.onCreate, so it is already set when the base class's
        // onCreate runs; with no arguments it stays null.
        Bundle args = getArguments();
        if (args != null) {
            mTask = args.getParcelable(Constants.PREFERENCE_TASK);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.ToDo.getType();
    }

    @Override
    public void removeFocusFromViews() {
        super.removeFocusFromViews();
        // Besides the base behaviour, clears focus from every EditText that is a direct child of
        // gridLayout; nested views are not visited.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            if (gridLayout.getChildAt(i) instanceof EditText) {
                EditText editText = (EditText) gridLayout.getChildAt(i);
                editText.clearFocus();
            }
        }
    }
}
