/*
 * Quick-add form that builds a new project and sends it to the server. onCreate creates mProject,
 * and onViewCreated binds each widget to it so that every edit is written straight back into that
 * one shared model. onStart loads the stage groups, and onActivityResult applies choices returned
 * by chooser and editor screens. saveItem checks the name and posts the model with a
 * SetProjectRequest. onCreate must run before onViewCreated, which reads mProject, and
 * onViewCreated must run before onStart, which uses mTagEditView and mPrioritySpinner.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.ProjectStageGroupRequest;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetProjectRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.PrioritySpinner;
import com.weldenix.activity.widgets.RemovableItemView;
import com.weldenix.activity.widgets.TimeChooserTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class ProjectQuickadd extends BaseQuickaddFragment {
    private static final String TAG = ProjectQuickadd.class.getSimpleName();

    /**
     * Request codes tell onActivityResult which chooser or editor returned a result, so each must
     * stay distinct from the others.
     */
    public static final int REQUEST_CODE_CLIENT = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_ASSIGNED_TO = 3;
    public static final int REQUEST_CODE_DESCRIPTION = 4;

    /**
     * The single model every listener mutates; it is sent as it stands when saving.
     */
    private ProjectResponse mProject;

    private EntityChooserTextView mClientChooser;
    private EntryChooserTextView mAttachedTo;
    private LinearLayout mAssignedToContainer;
    private NetworkSpinner<ProjectStageGroup> mProjectTypeSpinner;
    private NetworkSpinner mProjectStageSpinner;
    /**
     * Stays null until PSGRequestListener succeeds; once filled, index 0 is the default group it
     * inserts.
     */
    private ArrayList<ProjectStageGroup> mProjectStageTypes;
    /**
     * Stages of the currently chosen group; still null when the stage spinner is first bound in
     * onViewCreated.
     */
    private List<EntryCustomStage> mProjectStages;

    /**
     * These managers are read only at save time, when their dates are copied into the model.
     */
    private DateTimeViewManager mDateTimeViewManagerStart;
    private DateTimeViewManager mDateTimeViewManagerEnd;
    private PrioritySpinner mPrioritySpinner;
    private EditTagView mTagEditView;
    private TextView mDescription;
    private SwitchCompat mSwitchAssignedTo;

    private EntityChooserDecorator entityChooserDecorator;
    private TextView mTitle;

    @Override
    protected int getTitleResId() {
        return R.string.add_project;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_projects;
    }

    @Override
    protected int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_project;
    }

    @Override
    protected void saveItem() {
        // validateForm clears focus on the title first, so the focus listener copies the typed
        // text into the name before it is checked.
        if (validateForm()) {
            saveToServer("Project Saved");
        }
        else {
            Crouton.makeText(getActivity(), "Title is required", Style.ALERT).show();
        }
        mTitle.clearFocus();
    }

    /**
     * The message is carried to the success listener and shown when the screen closes.
     */
    private void saveToServer(String message) {
        // No listener writes the dates, so they are copied from the pickers here, before
        // prepareForServerTransfer runs on the finished model.
        mProject.setDateStart(mDateTimeViewManagerStart.getServerDateDisplay());
        mProject.setDateEnd(mDateTimeViewManagerEnd.getServerDateDisplay());

        mProject.prepareForServerTransfer();
        // Kept in a field so dismissProgressDialog in the success listener can close it.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetProjectRequest setProjectRequest = new SetProjectRequest(mProject);
        spiceManager.execute(setProjectRequest, new SetProjectRequestListener(message));
    }

    public boolean validateForm() {
        // Losing focus fires the title's focus listener, which copies the field text into the
        // name; without this, a title typed while the field still has focus would be missing from
        // the check.
        mTitle.clearFocus();
        return !TextUtils.isEmpty(mProject.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults the owner to an Employee built from mEntityId; a non-null "entity-object"
        // argument replaces it below.
        mProject = new ProjectResponse();
        mProject.setOwner(new Employee(mEntityId));
        mProject.setFlag(EEntryFlags.Project.getType());

        ArrayList<Entity> members = new ArrayList<>();
        if (getArguments() != null) {
            Employee employee = getArguments().getParcelable("entity-object");
            if (employee != null) {
                // The copy becomes both the owner and the first member, so the person the form was
                // opened for is assigned to the project.
                Entity owner = employee.makeCopy();
                mProject.setOwner(owner);
                members.add(owner);
            }
        }
        // Members are set even with no argument, in which case the list is empty.
        mProject.setMembers(members);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set status bar color
        setStatusBarColor(R.color.orange_darker);

        mTitle = (EditText) view.findViewById(R.id.title);
        mTitle.setText(mProject.getName());
        // This focus listener is the only place the name is written. It runs on any focus change
        // and shows the required error only when the field loses focus while empty.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mProject.setName(mTitle.getText().toString());
            }
        });
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only clears the error once text is present; it does not update the name.
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) view.findViewById(R.id.client_chooser);
        // REQUEST_CODE_CLIENT routes the chosen client back to onActivityResult.
        mClientChooser.init(mProject.getRelation(), EntityChooserTextView.Type.EXTERNAL, REQUEST_CODE_CLIENT, 1, this, spiceManager);

        mAttachedTo = (EntryChooserTextView) view.findViewById(R.id.attached_chooser);
        mAttachedTo.init(mProject.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);

        mAssignedToContainer = (LinearLayout) view.findViewById(R.id.emp_container);
        final TextView manageAssignedToContacts = (TextView) view.findViewById(R.id.manage_employees);
        // The decorator launches member selection with REQUEST_CODE_ASSIGNED_TO and starts from
        // the current member list.
        entityChooserDecorator = new EntityChooserDecorator(manageAssignedToContacts,
                mProject.getMembers(), EntityChooserDecorator.Type.ALL,
                REQUEST_CODE_ASSIGNED_TO, this);

        if (mProject.getMembers() != null) {
            for (int i = 0; i < mProject.getMembers().size(); i++) {
                final Entity member = mProject.getMembers().get(i);
                // Members that are null or already flagged for deletion get no row.
                if (member == null || member.delete) {
                    continue;

                }
                // The row id is the member's index in the list.
                final RemovableItemView rView = new RemovableItemView(getActivity(), i, member.getName());
                rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                    @Override
                    public void removeIconClicked(int id) {
                        mAssignedToContainer.removeView(rView);
                        // Removal only sets the delete flag and leaves the entity in the member
                        // list, so it is still sent to the server marked as deleted, and the
                        // indexes of the other rows stay valid.
                        member.delete = true;
                    }
                });
                mAssignedToContainer.addView(rView);
            }
        }

        mSwitchAssignedTo = (SwitchCompat) view.findViewById(R.id.switch_assignedto);
        // Each toggle sets or clears the all-employees bit through toggleEmployees; the switch's
        // starting state is not read from the flags here.
        mSwitchAssignedTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleEmployees();
            }
        });

        // Date time
        DateChooserTextView mStartDate = (DateChooserTextView) view.findViewById(R.id.date_start);
        TimeChooserTextView mStartTime = (TimeChooserTextView) view.findViewById(R.id.time_start);
        // Each manager starts from the model's stored date string and converts the picker values
        // back to the server format on save.
        mDateTimeViewManagerStart = new DateTimeViewManager(mStartDate, mStartTime, mProject.getDateStartString(), this);

        DateChooserTextView mEndDate = (DateChooserTextView) view.findViewById(R.id.date_end);
        TimeChooserTextView mEndTime = (TimeChooserTextView) view.findViewById(R.id.time_end);
        mDateTimeViewManagerEnd = new DateTimeViewManager(mEndDate, mEndTime, mProject.getDateEndString(), this);

        mPrioritySpinner = (PrioritySpinner) view.findViewById(R.id.priority);
        mPrioritySpinner.setPrioritySelectionListener(new PrioritySpinner.PrioritySelectionListener() {
            @Override
            public void onPrioritySelected(int id) {
                mProject.setPriority(id);
            }
        });

        mProjectTypeSpinner = (NetworkSpinner<ProjectStageGroup>) view.findViewById(R.id.psg_spinner);
        // Choosing a group writes its id as both the own and the applied stage group. It then
        // selects that group's first stage. For example, a group with stages 12 and 15 sets stage
        // 12 and rebinds the stage spinner to 12.
        mProjectTypeSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mProject.setProgressOwnStageGroup(id);
                mProject.setProgressStageGroupApplied(id);

                // If the groups have not loaded yet, only the two group ids are stored and the
                // stage spinner is left unchanged.
                if (mProjectStageTypes == null || mProjectStageTypes.size() <= 0) return;

                for (int i = 0; i < mProjectStageTypes.size(); i++) {
                    if (mProjectStageTypes.get(i).getID() == id) {
                        mProjectStages = mProjectStageTypes.get(i).getStages();

                        // A group with no stages binds the spinner with 0 and leaves the model's
                        // stage unchanged.
                        int stageId = 0;
                        if (mProjectStages != null && mProjectStages.size() > 0) {
                            stageId = mProjectStages.get(0).getId();
                            mProject.setProgressStageGroup_Stage(stageId);
                        }

                        // mProjectStageSpinner is assigned later in this method, but this listener
                        // only runs on a selection, after that assignment.
                        mProjectStageSpinner.bind(stageId, mProjectStages);
                        break;

                    }
                }
            }
        });

        mProjectStageSpinner = (NetworkSpinner) view.findViewById(R.id.stage_spinner);
        if (mProjectStageSpinner != null) {
            // The stages are normally still null here, since the groups only arrive after
            // onStart's request.
            mProjectStageSpinner.bind(mProject.getProgressStageGroup_Stage(), mProjectStages);
        }
        mProjectStageSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mProject.setProgressStageGroup_Stage(id);
            }
        });

        mTagEditView = (EditTagView) view.findViewById(R.id.tag_view);
        // The tag view hands back the whole updated list, which replaces the model's tags.
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> newTags) {
                mProject.setTags(newTags);
            }
        });

        mDescription = (TextView) view.findViewById(R.id.description);
        // The description is shown as rendered HTML. Tapping it opens the rich text editor with
        // the raw HTML under "edit_description", and onActivityResult reads the edited HTML back
        // under the same key.
        mDescription.setText(Html.fromHtml(mProject.getDescriptionHtml()));
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mProject.getDescriptionHtml());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tag and priority widgets get spiceManager so they can load their own choices.
        mTagEditView.bind(mProject.getTags(), spiceManager, "Project");

        mPrioritySpinner.bind(mProject.getPriority(), spiceManager);

        ProjectStageGroupRequest psgRequest = new ProjectStageGroupRequest();
        psgRequest.setPriority(0);

        // Runs on every start. Passing the cache key and duration lets spiceManager answer from
        // its cache instead of the network.
        spiceManager.execute(psgRequest, psgRequest.getCacheKey(), psgRequest.getCacheDuration(),
                new PSGRequestListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the model untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CLIENT) {
                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra
                        ("selection");
                // Only the first selected entity is kept as the client; an empty selection clears
                // it.
                if (selectedEntities.size() > 0) {
                    mProject.setRelation(selectedEntities.get(0));
                } else {
                    mProject.setRelation(null);
                }
                mClientChooser.bind(mProject.getRelation());
            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // If the entry is null, the parent entry becomes null but the parent id keeps its
                // previous value.
                if (entry != null) {
                    mProject.setParentId(entry.EntryID);
                }
                mProject.setParentEntry(entry);
                mAttachedTo.bind(entry);
            } else if (requestCode == REQUEST_CODE_ASSIGNED_TO) {
                // The returned selection replaces the whole member list, so the rows are cleared
                // and rebuilt with the same skip and delete-flag rules as in onViewCreated.
                mAssignedToContainer.removeAllViews();
                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra
                        ("selection");
                mProject.setMembers(selectedEntities);
                if (mProject.getMembers() != null) {
                    for (int i = 0; i < mProject.getMembers().size(); i++) {
                        final Entity member = mProject.getMembers().get(i);
                        if (member == null || member.delete) {
                            continue;

                        }
                        final RemovableItemView rView = new RemovableItemView(getActivity(), i, member.getName());
                        rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                            @Override
                            public void removeIconClicked(int id) {
                                mAssignedToContainer.removeView(rView);
                                member.delete = true;
                            }
                        });
                        mAssignedToContainer.addView(rView);
                    }
                }
                // Rebinding makes the decorator's next launch start from the new member list.
                entityChooserDecorator.bind(mProject.getMembers());
            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String resultHtml = data.getStringExtra("edit_description");
                mProject.setDescriptionHtml(resultHtml);
                mDescription.setText(Html.fromHtml(mProject.getDescriptionHtml()));
            }
        }
    }

    /**
     * OR sets only the all-employees bit and AND with its complement clears only that bit, so
     * other flag bits keep their values across toggles.
     */
    public void toggleEmployees(){
        if (mSwitchAssignedTo.isChecked()) {
            mProject.setFlags(mProject.getFlags() | EEntryFlags.AllEmployees.getType());
        } else {
            mProject.setFlags(mProject.getFlags() & ~EEntryFlags.AllEmployees.getType());
        }
    }

  /**
   * Fills mProjectStageTypes and binds the group spinner; a failure goes to the shared
   * handleRequestFailure.
   */
  private class PSGRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {

        public PSGRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
            // A null result is treated as an empty list, so after the next step the spinner always
            // has at least the default group.
            if (projectStageGroups == null) {
                projectStageGroups = new ProjectStageGroup.List();
            }
            // The default group is inserted at position 0 of the list just received on each
            // success.
            projectStageGroups.add(0, ProjectStageGroup.getDefault());
            mProjectStageTypes = projectStageGroups;

            // Binding selects the model's current own stage group, which can trigger the selection
            // listener that fills the stage spinner.
            mProjectTypeSpinner.bind(mProject.getProgressOwnStageGroup(), mProjectStageTypes);
        }
    }

    /**
     * On success it dismisses the progress dialog opened by saveToServer, then closes the screen
     * and shows the saved message. A failure goes to handleRequestFailure.
     */
    private class SetProjectRequestListener extends BasePendingRequestListener<ProjectResponse> {
        private String mMessage;
        public SetProjectRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }
        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ProjectResponse projectResponse) {
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }
    }

}
