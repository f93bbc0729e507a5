/*
 * Custom-fields page of the event form. It reads the event from its fragment arguments and gives
 * the base class that event's entry id, custom fields, photo path references and Event group type,
 * writing edited fields back into the same event.
 */
package com.weldenix.activity.controllers.events.edit;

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

public class EventEditCustomFieldsFragment extends EditCustomFieldsBaseFragment implements EditFormFragment {
    private static final String TAG = EventEditCustomFieldsFragment.class.getSimpleName();

    private Event mTask;
    private PhotoChooserViewImpl photoChooser;

    @Override
    protected int getEntryId() {
        return mTask.getEntryID();
    }

    @Override
    protected int getEntityId() {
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
        return "Event";
    }

    @Override
    protected void setEntryCustomField() {
        // Writes the base class's edited list back into the event object this fragment received.
        mTask.setCustomFields(mCustomFields);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The event is read before super.onCreate so it is already set when the base class's
        // creation runs; without arguments it stays null.
        Bundle args = getArguments();

        if (args != null) {
            mTask = args.getParcelable(Constants.PREFERENCE_TASK);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getEntryGroupType() {
        return ECustomFieldGroupType.Event.getType();
    }

    @Override
    public void removeFocusFromViews() {
        super.removeFocusFromViews();

       // Only direct children of the grid are checked, so EditText views nested inside other
       // layouts keep their focus.
       for(int i = 0; i<gridLayout.getChildCount(); i++){
            if(gridLayout.getChildAt(i) instanceof EditText){
                EditText editText = (EditText) gridLayout.getChildAt(i);
                editText.clearFocus();
            }
        }
    }
}
