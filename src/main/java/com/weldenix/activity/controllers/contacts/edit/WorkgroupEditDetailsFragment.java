/*
 * Edits a Workgroup taken from mEntity: its name, its owner (shown as "created by") and its member
 * list. onCreate fills in a missing owner from an entity passed in the fragment arguments. The
 * owner chooser and the multi-select member chooser return through onActivityResult, which either
 * updates the owner or replaces the members and redraws the list. Removing a member flags it as
 * deleted and drops its row, but keeps it in the Workgroup's list.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.Workgroup;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.RemovableItemView;

import java.util.ArrayList;
import java.util.List;

public class WorkgroupEditDetailsFragment extends ContactBaseEditFragment implements EditFormFragment {

    private static final String TAG = "WorkgroupEditDetailsFragment";

    /**
     * Key under which a parcelable owner Entity may be passed in the arguments.
     */
    public static final String ARGS_FRAG_OWNER = "entity-owner";

    public static final int REQUEST_CODE_CREATEDBY = 1;
    public static final int REQUEST_CODE_ATTENDEES = 2;

    private EditText mName;
    private EntityChooserTextView mCreatedBy;
    private LinearLayout mMembersContainer;

    private Workgroup mWorkgroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWorkgroup = (Workgroup) mEntity;
        // Only fills a missing owner, so an owner already on the Workgroup is never overwritten by
        // the arguments.
        if (getArguments() != null && mWorkgroup.getOwner() == null) {
            Entity owner = getArguments().getParcelable(ARGS_FRAG_OWNER);
            mWorkgroup.setOwner(owner);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workgroup_edit_details, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initUIComponents();
    }

    private void initUIComponents() {
        mName = (EditText) getView().findViewById(R.id.name);
        mName.setText(mWorkgroup.getName());
        // The name is written on every focus change, both gaining and losing focus.
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final TextView tv = (TextView) v;
                mWorkgroup.setName(tv.getText().toString());
            }
        });

        mCreatedBy = (EntityChooserTextView) getView().findViewById(R.id.createdby_chooser);
        mCreatedBy.init(mWorkgroup.getOwner(), EntityChooserTextView.Type.ALL, REQUEST_CODE_CREATEDBY, 1, this, getSpiceManagerFromActivity());

        mMembersContainer = (LinearLayout) getView().findViewById(R.id.members_container);

        EntityChooserTextView mManage = (EntityChooserTextView) getView().findViewById(R.id.manage_employees);
        // The multi-select chooser starts from the current members, including any flagged for
        // deletion.
        mManage.initMultiSelect(mWorkgroup.getMembers(), EntityChooserTextView.Type.EMPLOYEE, REQUEST_CODE_ATTENDEES, this);

        populateMembers();
    }

    private void populateMembers() {
        mMembersContainer.removeAllViews();

        if (mWorkgroup.getMembers() != null) {
            for (int i = 0; i < mWorkgroup.getMembers().size(); i++) {
                final Entity member = mWorkgroup.getMembers().get(i);
                // Null entries and members flagged for deletion are skipped. The index i still
                // counts positions in the full list.
                if (member != null && member.delete != true) {
                    final RemovableItemView view = new RemovableItemView(getActivity(), i, member.getName());
                    view.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                        @Override
                        public void removeIconClicked(int index) {
                            // Only this row is removed and the member is flagged; the list is not
                            // redrawn.
                            mMembersContainer.removeView(view);
                            member.delete=true;
                        }
                    });
                    mMembersContainer.addView(view);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CREATEDBY) {
                List<? extends Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // An empty selection resets the owner ID to 0 and the owner to null. mCreatedBy is
                // not rebound in either branch.
                if (selectedEntities.size() > 0) {
                    Entity entity = selectedEntities.get(0);
                    mWorkgroup.setOwnerID(entity.getEntityID());
                    mWorkgroup.setOwner(entity);
                } else {
                    mWorkgroup.setOwnerID(0);
                    mWorkgroup.setOwner(null);
                }
            } else if (requestCode == REQUEST_CODE_ATTENDEES) {
                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // The selection replaces the members wholesale, dropping earlier delete flags on
                // members that are left out. A null list is tolerated by populateMembers.
                mWorkgroup.setMembers(selectedEntities);
                populateMembers();
            }
        }
    }

    @Override
    public void removeFocusFromViews() {
        // Clearing focus fires the name listener, so the typed name is stored in the Workgroup.
        mName.clearFocus();
    }
}
