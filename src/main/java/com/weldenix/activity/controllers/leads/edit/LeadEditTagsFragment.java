/*
 * Connects a lead to the shared tag editor. onCreate takes the lead from the "lead-object"
 * argument, then the base class reads and writes that lead's tags through getEntryTags and
 * setEntryTag, under the tag type "Lead".
 */
package com.weldenix.activity.controllers.leads.edit;

import android.os.Bundle;

import com.weldenix.activity.controllers.EditTagsBaseFragment;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.holders.Tag;

import java.util.List;

public class LeadEditTagsFragment extends EditTagsBaseFragment {
    private static final String TAG = LeadEditTagsFragment.class.getSimpleName();
    private LeadResponse mLead;

    @Override
    protected void setEntryTag(List<Tag> entryTags) {
        mLead.setTags(entryTags);
    }

    @Override
    protected List<Tag> getEntryTags() {
        return mLead.getTags();
    }

    @Override
    protected String getTagType() {
        return "Lead";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mLead = args.getParcelable("lead-object");
        }

        // mLead is assigned before super.onCreate, so it is already set if the base class reads
        // the tags during creation.
        super.onCreate(savedInstanceState);
    }
}
