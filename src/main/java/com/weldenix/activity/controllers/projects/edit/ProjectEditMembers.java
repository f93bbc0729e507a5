/*
 * Lets the user choose a project's owner, client and members and set its AllEmployees and
 * ClientAccess flags, all on the inherited project object. onViewCreated first runs
 * initUIComponents to find and wire the widgets, then populateUI to set both switches from
 * project's flag bits and to build one removable row per live member. Owner, client and member
 * choices come back through onActivityResult under the three request codes, and each branch
 * updates project before rebinding the matching widget. The switch listeners and the two toggle
 * methods share project's flags word, and each one sets or clears a single bit.
 */
package com.weldenix.activity.controllers.projects.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.projects.ViewDetailsBase2;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.RemovableItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit page for a project's owner, client, members and the AllEmployees and ClientAccess flags.
 * Every change is written straight into project as it happens, not held back until a save.
 */
public class ProjectEditMembers extends ViewDetailsBase2 {
    private static final String TAG = "ProjectMembersEditFragment";

    /**
     * Handed to the choosers and matched again in onActivityResult, so the three values must stay
     * distinct for each result to reach the right field.
     */
    public static final int REQUEST_CODE_OWNER = 1;
    public static final int REQUEST_CODE_MEMBERS = 2;
    public static final int REQUEST_CODE_CLIENT = 3;

    private EntityChooserTextView mOwner;
    private EntityChooserTextView mClient;
    private SwitchCompat mSwitchAssignedTo;
    private LinearLayout mMembersContainer;
    private EntityChooserDecorator mManageMembers;
    private SwitchCompat mSwitchClientAccess;

    private ArrayList<Integer> mSelectedItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.project_edit_members, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initUIComponents();
        populateUI();
    }

    public void initUIComponents() {
        // find the owner field
        mOwner = (EntityChooserTextView) getView().findViewById(R.id.contacts_chooser);
        // Passing this fragment together with REQUEST_CODE_OWNER lets the chosen owner be matched
        // in onActivityResult; the client chooser below works the same way with
        // REQUEST_CODE_CLIENT.
        mOwner.init(project.getOwner(), EntityChooserTextView.Type.INTERNAL, 1, REQUEST_CODE_OWNER, this, getSpiceManager());

        // find the client field
        mClient = (EntityChooserTextView) getView().findViewById(R.id.client_chooser);
        mClient.init(project.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1, REQUEST_CODE_CLIENT, this, getSpiceManager());

        // find controls to switch between internal user members and regular members
        mSwitchAssignedTo = (SwitchCompat) getView().findViewById(R.id.switch_assignedto);
        // CompoundButton fires this listener only when the checked state actually changes,
        // including on the setChecked call in populateUI.
        mSwitchAssignedTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleEmployees();
            }
        });

        // set up for project members listing
        mMembersContainer = (LinearLayout) getView().findViewById(R.id.emp_container);

        TextView manageEmployeesLabel = (TextView) getView().findViewById(R.id.manage_employees);
        // The decorator starts with the members list that project holds now; onActivityResult
        // rebinds it once that list is replaced.
        mManageMembers = new EntityChooserDecorator(manageEmployeesLabel, project.getMembers(), EntityChooserDecorator.Type.ALL,
                REQUEST_CODE_MEMBERS, this);

        // client access is stored as a project flag, make sure to populate the switch accordingly.
        mSwitchClientAccess = (SwitchCompat) getView().findViewById(R.id.switch_clientaccess);
        mSwitchClientAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleClientAccess();
            }
        });
    }

    public void populateUI() {
        // AllEmployees bit indicates that the project is assigned to all employees
        mSwitchAssignedTo.setChecked((project.getFlags() & EEntryFlags.AllEmployees.getType()) != 0);
        // Called directly because setChecked fires no listener when the switch already matches, so
        // the flag is written from the switch either way.
        toggleEmployees();

        // populate list of project members
        if (project.getMembers() != null) {
            // Each row keeps its index i into project.getMembers(), so null or deleted entries
            // still use up an index even though they get no row.
            for (int i = 0; i < project.getMembers().size(); i++) {
                final Entity member = project.getMembers().get(i);
                if (member != null && !member.delete) {
                    RemovableItemView view = new RemovableItemView(getActivity(), i, member.getName());

                    view.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                        @Override
                        public void removeIconClicked(int index) {
                            // Removing a row does not shrink the list. The member stays in
                            // project with delete set, and any rebuild of the rows skips it.
                            mMembersContainer.removeView(view);
                            member.delete = true;
                        }
                    });

                    mMembersContainer.addView(view);

                }
            }
        }

        // As with the AllEmployees switch, setChecked may or may not fire the listener, so the
        // explicit call below writes the bit in both cases.
        mSwitchClientAccess.setChecked((project.getFlags() & EEntryFlags.ClientAccess.getType()) != 0);
        toggleClientAccess();

    }

    /**
     * For a mask m, flags | m sets the bit and flags & ~m clears it while other bits stay as they
     * are, so flags 6 with m = 2 stay 6 when set and become 4 when cleared.
     */
    private void toggleClientAccess() {
        if (mSwitchClientAccess.isChecked()) {
            // enabled
            project.setFlags(project.getFlags() | EEntryFlags.ClientAccess.getType());
        } else {
            // disabled
            project.setFlags(project.getFlags() & (~EEntryFlags.ClientAccess.getType()));
        }

    }

    /**
     * Same bit pattern as toggleClientAccess, for AllEmployees; the switch state alone decides
     * whether the bit ends up set, whatever the flag held before.
     */
    public void toggleEmployees() {
        if (mSwitchAssignedTo.isChecked()) {
            // enabled
            project.setFlags(project.getFlags() | EEntryFlags.AllEmployees.getType());
        } else {
            // disabled
            project.setFlags(project.getFlags() & (~EEntryFlags.AllEmployees.getType()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed chooser leaves project and every widget as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_OWNER) {
                // Only the first selected entity becomes the owner, and an empty selection clears
                // the owner to null.
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                if (selectedEntities.size() > 0) {
                    project.setOwner(selectedEntities.get(0));
                } else {
                    project.setOwner(null);
                }
                // Rebinding from project rather than from the selection shows exactly what was
                // stored.
                mOwner.bind(project.getOwner());
            } else if (requestCode == REQUEST_CODE_CLIENT) {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                if (selectedEntities.size() > 0) {
                    project.setRelation(selectedEntities.get(0));
                } else {
                    project.setRelation(null);
                }
                mClient.bind(project.getRelation());
            } else if (requestCode == REQUEST_CODE_MEMBERS) {
                final ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // The chosen list replaces project's members as a whole, and the rows below are
                // rebuilt from it.
                project.setMembers(selectedEntities);

                // remove any from the mMembersContainer
                mMembersContainer.removeAllViews();

                // populate list of project members
                if (project.getMembers() != null) {
                    // Same row-building loop as populateUI, so row indices again follow positions
                    // in the new list.
                    for (int i = 0; i < project.getMembers().size(); i++) {
                        final Entity member = project.getMembers().get(i);
                        if (member != null && !member.delete) {
                            final RemovableItemView rView = new RemovableItemView(getActivity(), i, member.getName());

                            rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                                @Override
                                public void removeIconClicked(int index) {
                                    mMembersContainer.removeView(rView);
                                    member.delete = true;
                                }
                            });

                            mMembersContainer.addView(rView);
                        }
                    }
                }

                // Points the decorator at the new list, which replaced the one it was given during
                // setup.
                mManageMembers.bind(project.getMembers());
            }
        }
    }
}
