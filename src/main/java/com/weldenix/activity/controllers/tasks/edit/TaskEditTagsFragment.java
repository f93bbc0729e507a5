package com.weldenix.activity.controllers.tasks.edit;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.EditTagsBaseFragment;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.Tag;

import java.util.List;

public class TaskEditTagsFragment extends EditTagsBaseFragment {

    private static final String TAG = "TaskEditTagsFragment";
    private Event mEvent;

    @Override
    protected void setEntryTag(List<Tag> projectTags) {
        mEvent.setTags(projectTags);
    }

    @Override
    protected List<Tag> getEntryTags() {
        return mEvent.getTags();
    }

    @Override
    protected String getTagType() {
        return "ToDo";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null) {
            // The Event is read before super.onCreate, so it is already set if the base class
            // reads the tags while it is being created.
            mEvent = args.getParcelable(Constants.PREFERENCE_TASK);
        }
        super.onCreate(savedInstanceState);
    }
}
