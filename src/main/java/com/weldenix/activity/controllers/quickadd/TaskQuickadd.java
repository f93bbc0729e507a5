/*
 * Builds one to-do task in memory, lets the user edit it through form widgets, and sends it to the
 * server. onCreate creates the Event with a default owner and attendee list. onViewCreated wires
 * each widget so its edits write straight into that Event. onStart binds tags and priority and
 * fetches project stage groups. onActivityResult applies the results of the picker screens by
 * request code. saveItem checks that a title is present, then submits the task, and the request
 * listener closes the screen on success. onCreate must run before the views are built, because
 * every widget is seeded from mTask.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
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
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.HTMLTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.PrioritySpinner;
import com.weldenix.activity.widgets.RemovableItemView;
import com.weldenix.activity.widgets.TimeChooserTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class TaskQuickadd extends BaseQuickaddFragment {

    private static final String TAG = "TaskQuickadd";

    private TextView mTitle;
    private EntityChooserTextView mClientChooser;
    private EntryChooserTextView mAttachedTo;
    private LinearLayout mAssignedToContainer;
    private SwitchCompat mSwitchAssignedTo;
    private DateChooserTextView mDueDate;
    private TimeChooserTextView mDueTime;
    private DateTimeViewManager mDateTimeViewManagerDue;
    private PrioritySpinner mPrioritySpinner;
    private NetworkSpinner<ProjectStageGroup> mProjectStageSpinner;
    private EditTagView mTagEditView;
    private HTMLTextView mDescription;

    /**
     * The single model every widget listener writes into and saveToServer sends; it lives for the
     * fragment's lifetime, so values survive view recreation.
     */
    private Event mTask;

    /**
     * Kept as a field because onActivityResult rebinds it with the newly chosen attendee list.
     */
    private EntityChooserDecorator entityChooserDecorator;

    /**
     * Each code sends one picker's result to its branch in onActivityResult, so the four values
     * must stay distinct.
     */
    public static final int REQUEST_CODE_CLIENT = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_ASSIGNED_TO = 3;
    public static final int REQUEST_CODE_DESCRIPTION = 4;


    @Override
    protected int getTitleResId() {
        return R.string.task_add;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_tasks;
    }

    @Override
    protected int getColorResId() {
        return R.color.orange_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_task;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTask = new Event();
        mTask.setEventType(0);
        // Default owner built from the base fragment's mEntityId; it is replaced when an
        // "entity-object" argument is supplied.
        mTask.setOwner(new Employee(mEntityId));
        mTask.setFlag(EEntryFlags.ToDo.getType());

        ArrayList<Entity> attendees = new ArrayList<>();

        if (getArguments() != null) {
            Employee employee = getArguments().getParcelable("entity-object");
            if (employee != null) {
                // The object returned by makeCopy becomes both the owner and the only initial
                // attendee.
                Entity owner = employee.makeCopy();
                mTask.setOwner(owner);
                attendees.add(owner);
            }
        }
        // Always set, even when empty, so the attendee list exists before the views read it.
        mTask.setAttendees(attendees);
    }

    @Override
    protected void saveItem() {
        // Losing focus fires the title's focus listener, which is the only place the typed title
        // is copied into mTask; without this the check below could see a stale name.
        mTitle.clearFocus();
        if (validateForm()) {
            saveToServer("Task Saved");
        } else {
            Crouton.makeText(getActivity(), "Title is required", Style.ALERT).show();
        }
    }

    private void saveToServer(String message) {
        // The due date is read from the manager only here, at save time, rather than through a
        // listener.
        mTask.setDateDue(mDateTimeViewManagerDue.getServerDateDisplay());
        mTask.prepareForServerTransfer();

        // Held in the base field so the success listener can dismiss it.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetEventRequest request = new SetEventRequest(mTask);
        spiceManager.execute(request, new SetEventRequestListener(message));
    }

    public boolean validateForm() {
        mTitle.clearFocus();
        return !TextUtils.isEmpty(mTask.getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated, so the widgets exist. It repeats on every start, which also
        // refetches the stage groups.
        mTagEditView.bind(mTask.getTags(), spiceManager, "ToDo");
        mPrioritySpinner.bind(mTask.getPriority(), spiceManager);

        ProjectStageGroupRequest psgRequest = new ProjectStageGroupRequest();
        psgRequest.setPriority(0);
        spiceManager.execute(psgRequest, new PSGRequestListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.orange_darker);

        // Cast to EditText but stored as a TextView, so only TextView methods are used afterwards.
        mTitle = (EditText) view.findViewById(R.id.title);
        mTitle.setText(mTask.getName());
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The error shows only when the field is left empty. The name is still copied,
                // even when it is empty, which makes validateForm fail.
                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mTask.setName(mTitle.getText().toString());
            }
        });
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Clears the error as soon as any text is present; typing never sets the error,
                // only losing focus does.
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) view.findViewById(R.id.client_chooser);
        mClientChooser.init(mTask.getRelation(), EntityChooserTextView.Type.EXTERNAL, REQUEST_CODE_CLIENT, 1, this, spiceManager);

        mAttachedTo = (EntryChooserTextView) view.findViewById(R.id.attached_chooser);
        mAttachedTo.init(mTask.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);

        mAssignedToContainer = (LinearLayout) view.findViewById(R.id.emp_container);
        final TextView manageAssignedToContacts = (TextView)view.findViewById(R.id.manage_employees);

        // The decorator gets the same list object that the rows below are built from.
        entityChooserDecorator = new EntityChooserDecorator(manageAssignedToContacts, mTask.getAttendees(), EntityChooserDecorator.Type.ALL, REQUEST_CODE_ASSIGNED_TO, this);

        if (mTask.getAttendees() != null) {
            for (int j = 0; j < mTask.getAttendees().size(); j++) {
                final Entity member = mTask.getAttendees().get(j);
                // Entries already flagged delete get no row. Removing a row sets the flag instead
                // of taking the entry out of the list, so the index j given to each row stays
                // valid.
                if(member != null && !member.delete) {
                    final RemovableItemView rView = new RemovableItemView(getActivity(), j, member.getName());
                    rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                        @Override
                        public void removeIconClicked(int index) {
                            mAssignedToContainer.removeView(rView);
                            member.delete = true;
                        }
                    });
                    mAssignedToContainer.addView(rView);
                }
            }
        }

        // The switch changes only a flag bit; the attendee list is left alone.
        mSwitchAssignedTo = (SwitchCompat) view.findViewById(R.id.switch_assignedto);
        mSwitchAssignedTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleEmployees();
            }
        });

        mDueDate = (DateChooserTextView) view.findViewById(R.id.date_due);
        mDueTime = (TimeChooserTextView) view.findViewById(R.id.time_due);
        // Seeded with the task's existing due date string. saveToServer later reads the chosen
        // value back from it.
        mDateTimeViewManagerDue = new DateTimeViewManager(mDueDate, mDueTime, mTask.getDateDueString(), this);

        mPrioritySpinner = (PrioritySpinner) view.findViewById(R.id.priority);
        mPrioritySpinner.setPrioritySelectionListener(new PrioritySpinner.PrioritySelectionListener() {
            @Override
            public void onPrioritySelected(int id) {
                mTask.setPriority(id);
            }
        });

        // Raw cast to the generic spinner. Items arrive later, from PSGRequestListener.
        mProjectStageSpinner = (NetworkSpinner) view.findViewById(R.id.psg_spinner);
        mProjectStageSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mTask.setProgressStageGroup_Applied(id);
            }
        });

        mTagEditView = (EditTagView) view.findViewById(R.id.tag_view);
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> newTags) {
                mTask.setTags(newTags);
            }
        });

        mDescription = (HTMLTextView) view.findViewById(R.id.description);
        mDescription.setSpiceManager(getSpiceManager());
        mDescription.setHtml(mTask.getDescriptionHtml());
        // The description is edited in a separate activity. It gets the current HTML, returns the
        // result under the same "edit_description" key and is handled in the
        // REQUEST_CODE_DESCRIPTION branch.
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mTask.getDescriptionHtml());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancel, leaves the task and widgets unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_CLIENT) {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // Only the first selected entity is used as the relation; an empty selection
                // clears it.
                if (selectedEntities.size() > 0) {
                    mTask.setRelation(selectedEntities.get(0));
                } else {
                    mTask.setRelation(null);
                }
                mClientChooser.bind(mTask.getRelation());

            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A missing entry resets both the parent id to 0 and the parent object to null, so
                // the two stay consistent.
                if (entry != null) {
                    mTask.setEntryID_Parent(entry.EntryID);
                    mTask.setParentEntry(entry);
                } else {
                    mTask.setEntryID_Parent(0);
                    mTask.setParentEntry(null);
                }
                mAttachedTo.bind(mTask.getParentEntry());

            } else if (requestCode == REQUEST_CODE_ASSIGNED_TO) {
                // clear previously added employees
                mAssignedToContainer.removeAllViews();

                // The returned selection replaces the whole attendee list, so entries previously
                // marked delete disappear unless the picker returns them again. That is why the
                // container is emptied first and every row is rebuilt.
                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                mTask.setAttendees(selectedEntities);
                if (mTask.getAttendees() != null) {
                    for (int j = 0; j < mTask.getAttendees().size(); j++) {
                        final Entity member = mTask.getAttendees().get(j);
                        if (member != null && !member.delete) {
                            final RemovableItemView rView = new RemovableItemView(getActivity(), j, member.getName());
                            rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                                @Override
                                public void removeIconClicked(int index) {
                                    mAssignedToContainer.removeView(rView);
                                    member.delete = true;
                                }
                            });
                            mAssignedToContainer.addView(rView);
                        }
                    }
                }
                // Keeps the decorator pointing at the new list object rather than the one it was
                // built with.
                entityChooserDecorator.bind(mTask.getAttendees());

            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String resultHtml = data.getStringExtra("edit_description");
                // The returned HTML is stored first, and the view then shows the stored value.
                mTask.setDescriptionHtml(resultHtml);
                mDescription.setHtml(mTask.getDescriptionHtml());
            }
        }
    }

    public void toggleEmployees() {
        if (mSwitchAssignedTo.isChecked()) {
            mTask.setFlags(mTask.getFlags() | EEntryFlags.AllEmployees.getType());
        } else {
            mTask.setFlags(mTask.getFlags() & ~(EEntryFlags.AllEmployees.getType()));
        }
    }

    /**
     * Carries the confirmation text from saveItem through to the finished screen.
     */
    private class SetEventRequestListener extends BasePendingRequestListener<Event> {

        private String mMessage;

        public SetEventRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Failure goes to the base handler. The progress dialog is not dismissed here, unlike
            // in the success path.
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event eventResponse) {
            // The dialog shown in saveToServer is dismissed before the screen closes, and the
            // message is passed on.
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }
    }

    /**
     * Fills the stage group spinner once the list request started in onStart returns.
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
            // A null response is treated as an empty list, so the default entry is still offered.
            if (projectStageGroups == null) {
                projectStageGroups = new ProjectStageGroup.List();
            }

            // default stage group goes first
            projectStageGroups.add(0, ProjectStageGroup.getDefault());

            // Bound with the task's current stage group so the existing selection can be shown.
            // Choosing an item writes back through the listener set in onViewCreated.
            mProjectStageSpinner.bind(mTask.getProgressStageGroup_Applied(), projectStageGroups);
        }
    }
}
