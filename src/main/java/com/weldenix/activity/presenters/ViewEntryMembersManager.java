/*
 * Fills a member list container as soon as it is constructed: an optional all-members label, then
 * at most three member link views, plus an "N more..." view that appends the rest when tapped. The
 * full member list and the container are kept so the click handler can add members from index
 * three onward.
 */
package com.weldenix.activity.presenters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.widgets.EntityLinkView;
import com.weldenix.activity.widgets.WeldenixTextView;

import java.util.List;

/**
 * Populates the assignee UI
 */
public class ViewEntryMembersManager implements View.OnClickListener {

    private LinearLayout mContainer;
    private TextView mMore;
    private List<Entity> mMembers;
    private boolean mIsAssignedToAll;
    private SpiceManager mSpiceManager;

    public ViewEntryMembersManager(LinearLayout container, TextView more, List<Entity> members, SpiceManager spiceManager,
                                   boolean isAssignedToAll) {
        this.mContainer = container;
        this.mMore = more;
        this.mMembers = members;
        this.mSpiceManager = spiceManager;
        this.mIsAssignedToAll = isAssignedToAll;
        populateUI();
        mMore.setOnClickListener(this);
    }

    private void populateUI() {
        // The all-members label goes in before any member views, with a 10-pixel bottom gap; on
        // its own it does not make the container visible.
        if (mIsAssignedToAll) {
            WeldenixTextView tv = new WeldenixTextView(mContainer.getContext());
            tv.setText(R.string.entry_members_all);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 10);
            mContainer.addView(tv, params);
        }

        if (mMembers != null && mMembers.size() > 0) {
            for (int index = 0; index < 3 && index < mMembers.size(); index++) {
                Entity member = mMembers.get(index);
                EntityLinkView assigneeContainer = new EntityLinkView(mContainer.getContext());
                assigneeContainer.bind(member, mSpiceManager);
                mContainer.addView(assigneeContainer);
                // Only the third row of a list of exactly three loses its bottom gap; with one or
                // two members every row keeps it, and with five all three keep it because more
                // rows can follow.
                if (index != 2 || mMembers.size() > 3) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 0, 10);
                    assigneeContainer.setLayoutParams(params);
                }
            }

            if (mMembers.size() > 3) {
                // For five members this reads "2 more...".
                mMore.setText(mMembers.size() - 3 + " more...");
                mMore.setVisibility(View.VISIBLE);
            }

            // The container is shown only when there is at least one member.
            mContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Appends members from index three on, each with a bottom gap, then hides the link so it
        // cannot be tapped again to add the same rows twice.
        if (mMembers != null && mMembers.size() > 3) {
            for (int i = 3; i < mMembers.size(); i++) {
                Entity member = mMembers.get(i);
                EntityLinkView assigneeContainer = new EntityLinkView(mContainer.getContext());
                assigneeContainer.bind(member, mSpiceManager);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 10);
                assigneeContainer.setLayoutParams(params);
                mContainer.addView(assigneeContainer);
            }
            mMore.setVisibility(View.GONE);
        }
    }
}
