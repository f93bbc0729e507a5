/*
 * Builds a new calendar event from a quick-add form and sends it to the server. onCreate creates
 * the Event model, onViewCreated wires each widget so user edits are written straight into that
 * model, and onStart loads tags, calendars and the current employee into the already-built views.
 * Picker screens return through onActivityResult, keyed by the request codes, and update both the
 * model and the matching widget. On save, validateForm gates saveToServer, whose listener closes
 * the screen on success.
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
import com.weldenix.activity.data.network.requests.CalendarsRequest;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.RemovableItemView;
import com.weldenix.activity.widgets.TimeChooserTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Quickadd Screen for Event entries. Attendees: contact
 * entries for this event
 *
 */
public class EventQuickadd extends BaseQuickaddFragment {
    /**
     * Request codes let onActivityResult tell apart the results of the client, attached-entry,
     * attendee and description pickers started from this fragment.
     */
    public static final int REQUEST_CODE_CLIENT = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_ASSIGNED_TO = 3;
    public static final int REQUEST_CODE_DESCRIPTION = 4;
    private static final String TAG = EventQuickadd.class.getSimpleName();
    /**
     * The single event being edited; every listener and picker result writes into this object, and
     * saveToServer sends it as is.
     */
    private Event mTask;
    private EntityChooserTextView mClientChooser;
    private EntryChooserTextView mAttachedTo;
    private LinearLayout mAssignedToContainer;
    private SwitchCompat mSwitchAssignedTo;
    private TextView mTitle;
    private TextView mLocation;
    private TextView mDescription;
    private EditTagView mTagEditView;
    private NetworkSpinner<VeetroCalendar> mCalendarSpinner;
    private DateTimeViewManager mDateTimeViewManagerStart;
    private DateTimeViewManager mDateTimeViewManagerEnd;
    /**
     * Created in onViewCreated and rebound whenever the attendee list is replaced, so it must
     * exist before the employee request in onStart succeeds.
     */
    private EntityChooserDecorator entityChooserDecorator;

    @Override
    protected int getTitleResId() {
        return R.string.event_add;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_events;
    }

    @Override
    protected int getColorResId() {
        return R.color.yellow_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_event;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //initialize the event
        mTask = new Event();
        // The flag from EEntryFlags.Event marks the entry kind; toggleEmployees later ORs or
        // clears extra bits on the flags field.
        mTask.setEventType(2);
        mTask.setFlag(EEntryFlags.Event.getType());
        // The form has start and end times and no all-day switch.
        mTask.setHasTimeComponent(true);

        ArrayList<Entity> attendees = new ArrayList<>();
        if (getArguments() != null) {
            // An Employee passed under "entity-object" is copied once, and that one copy is stored
            // as both owner and first attendee, so marking the attendee deleted also marks the
            // owner object.
            Employee employee = (Employee) getArguments().getParcelable("entity-object");
            if (employee != null) {
                Entity contact = employee.makeCopy();
                mTask.setOwner(contact);
                attendees.add(contact);
            }
        }
        // After onCreate the attendee list is never null, though it may be empty;
        // EmployeeRequestListener relies on the empty case to add the signed-in employee.
        mTask.setAttendees(attendees);
    }

    @Override
    protected void saveItem() {
        // Nothing is sent and no progress dialog is shown unless validation passes.
        if (validateForm()) {
            saveToServer("Event Saved");
        }
    }

    private void saveToServer(String message) {
        // Dates are read from the view managers only at save time, because date and time edits are
        // not pushed into mTask as they happen.
        mTask.setDateStart(mDateTimeViewManagerStart.getServerDateDisplay());
        mTask.setDateEnd(mDateTimeViewManagerEnd.getServerDateDisplay());
        mTask.prepareForServerTransfer();
        // The progress dialog is kept in the base-class field so SetEventRequestListener can
        // dismiss it on success.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetEventRequest request = new SetEventRequest(mTask);
        spiceManager.execute(request, new SetEventRequestListener(message));
    }

    /**
     * Check the form and notify user in case anything is missing or wrong
     */
    public boolean validateForm() {
        boolean isValid = true;
        mTitle.clearFocus();  //makes the title's focus listener store the typed name
        // Clearing focus fires the location listener, which copies the typed location into mTask
        // before it is sent.
        mLocation.clearFocus();
        String displayStart = mDateTimeViewManagerStart.getServerDateDisplay();
        String displayEnd = mDateTimeViewManagerEnd.getServerDateDisplay();

        // Only the first missing field is reported. With an empty title and no start date, only
        // "Title is required" is shown, and the method still returns false.
        if (TextUtils.isEmpty(mTask.getName())) {
            Crouton.makeText(getActivity(), "Title is required", Style.ALERT).show();
        } else if (displayStart == null) {
            Crouton.makeText(getActivity(), "Start Date is required", Style.ALERT).show();
        } else if (displayEnd == null) {
            Crouton.makeText(getActivity(), "End Date is required", Style.ALERT).show();
        }

        if (TextUtils.isEmpty(mTask.getName())) {
            isValid = false;
        } else if ((displayStart == null) | (displayEnd == null)) {
            isValid = false;
        }
        return isValid;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Tags are bound here rather than in onViewCreated; onStart runs after the view exists, so
        // mTagEditView is set.
        mTagEditView.bind(mTask.getTags(), spiceManager, "Event");

        CalendarsRequest calendarsRequest = new CalendarsRequest(mEntityId);
        // Calendars and the employee are requested with a cache key and duration, so a repeated
        // onStart may be answered from the cache instead of the network.
        spiceManager.execute(calendarsRequest, calendarsRequest.getCacheKey(), calendarsRequest.getCacheDuration(), new CalendarsRequestListener());

        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId);
        spiceManager.execute(employeeRequest, employeeRequest.getCacheKey(), employeeRequest.getCacheDuration(), new EmployeeRequestListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.yellow_darker);
        mTitle = (EditText) view.findViewById(R.id.title);
        mTitle.setText(mTask.getName());
        // The name is stored on every focus change, gaining or losing, so a typed title reaches
        // mTask once focus leaves the field or validateForm clears it.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //validate title if losing focus
                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mTask.setName(mTitle.getText().toString());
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
                // The required-field error set on focus loss is removed as soon as any text is
                // typed.
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) view.findViewById(R.id.client_chooser);
        mClientChooser.init(mTask.getRelation(), EntityChooserTextView.Type.EXTERNAL, REQUEST_CODE_CLIENT,
                1, EventQuickadd.this, spiceManager);

        mAttachedTo = (EntryChooserTextView) view.findViewById(R.id.attached_chooser);
        // Binds the parent entry currently held by mTask, which is none for a new event unless a
        // picker result sets one.
        mAttachedTo.init(mTask.getParentEntry(), REQUEST_CODE_ATTACHED_TO, EventQuickadd.this);

        mAssignedToContainer = (LinearLayout) view.findViewById(R.id.attendees_container);
        TextView manageAssignedToContacts = (TextView) view.findViewById(R.id.manage_employees);
        entityChooserDecorator = new EntityChooserDecorator(manageAssignedToContacts, mTask.getAttendees(),
                EntityChooserDecorator.Type.ALL,
                REQUEST_CODE_ASSIGNED_TO,
                EventQuickadd.this
        );

        if (mTask.getAttendees() != null) {
            // The index passed to each RemovableItemView is the position in the attendee list,
            // even when earlier null or deleted entries were skipped.
            for (int i = 0; i < mTask.getAttendees().size(); i++) {
                final Entity member = mTask.getAttendees().get(i);
                if (member == null) {
                    continue;
                }
                if (!member.isDelete()) {
                    final RemovableItemView rView = new RemovableItemView(getActivity(), i, member.getName());
                    rView.setRemovableItemViewListener(new RemovableItemView.RemovableItemViewListener() {
                        @Override
                        public void removeIconClicked(int index) {
                            // Removal hides the row and sets the delete flag but keeps the entity
                            // in the list, so the removal travels with the event and the row is
                            // skipped when the list is drawn again.
                            mAssignedToContainer.removeView(rView);
                            member.delete = true;
                        }
                    });
                    mAssignedToContainer.addView(rView);
                }
            }
        }

        mSwitchAssignedTo = (SwitchCompat) view.findViewById(R.id.switch_attendees);
        mSwitchAssignedTo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state is not read elsewhere; each change toggles the flag bit in
                // mTask right away.
                toggleEmployees();
            }
        });

        DateChooserTextView deadlineDate = (DateChooserTextView) view.findViewById(R.id.date_start);
        TimeChooserTextView timeStart = (TimeChooserTextView) view.findViewById(R.id.time_start);

        // The start manager is seeded from mTask's start string; its server-format value is read
        // back in validateForm and saveToServer.
        mDateTimeViewManagerStart = new DateTimeViewManager(deadlineDate, timeStart,
                mTask.getDateStartString(), EventQuickadd.this);

        DateChooserTextView dateEnd = (DateChooserTextView) view.findViewById(R.id.date_end);
        TimeChooserTextView timeEnd = (TimeChooserTextView) view.findViewById(R.id.time_end);

        mDateTimeViewManagerEnd = new DateTimeViewManager(dateEnd, timeEnd,
                mTask.getDateEndString(), EventQuickadd.this);

        mLocation = (EditText) view.findViewById(R.id.location);
        mLocation.setText(mTask.getLocation());
        mLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Like the title, the location is copied into mTask on every focus change, not on
                // each keystroke.
                mTask.setLocation(mLocation.getText().toString());
            }
        });

        mCalendarSpinner = (NetworkSpinner) view.findViewById(R.id.calendar_spinner);
        mCalendarSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                // The spinner reports a calendar id, which is stored directly as the event's
                // calendar.
                mTask.setCalendarID(id);
            }
        });

        mTagEditView = (EditTagView) view.findViewById(R.id.tag_view);
        mTagEditView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> tags) {
                mTask.setTags(tags);
            }
        });

        mDescription = (TextView) view.findViewById(R.id.description);
        // The description is held as HTML in mTask and shown rendered; it is edited only through
        // the rich-text screen.
        mDescription.setText(Html.fromHtml(mTask.getDescriptionHtml()));

        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                // The current HTML goes out under "edit_description", the same key read back under
                // REQUEST_CODE_DESCRIPTION.
                i.putExtra("edit_description", mTask.getDescriptionHtml());
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult with the request code intact.
                EventQuickadd.this.startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers are ignored, leaving the model and widgets as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CLIENT) {  //customer
                ArrayList<Entity> fullListSelected = data.getParcelableArrayListExtra("selection");
                // Only the first selected entity becomes the client; an empty selection clears the
                // client.
                if (fullListSelected.size() > 0) {
                    mTask.setRelation(fullListSelected.get(0));
                } else {
                    mTask.setRelation(null);
                }
                mClientChooser.bind(mTask.getRelation());
            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {  //entry
                EntrySearchResponse entry = (EntrySearchResponse) data.getParcelableExtra("selection");
                // A null selection keeps any earlier parent entry; the chooser is rebound either
                // way.
                if (entry != null) {
                    mTask.setEntryID_Parent(entry.EntryID);
                    mTask.setParentEntry(entry);
                }
                mAttachedTo.bind(mTask.getParentEntry());
            } else if (requestCode == REQUEST_CODE_ASSIGNED_TO) {  //contact
                // The attendee rows are rebuilt from the returned list, which replaces the old
                // list as a whole; attendees removed before are kept only if the picker returns
                // them.
                mAssignedToContainer.removeAllViews();
                ArrayList<Entity> fullListSelected = data.getParcelableArrayListExtra("selection");
                mTask.setAttendees(fullListSelected);
                //recreate each member
                if (mTask.getAttendees() != null) {
                    for (int i = 0; i < mTask.getAttendees().size(); i++) {
                        final Entity member = mTask.getAttendees().get(i);
                        if (member == null) {
                            continue;
                        }
                        // Entries already flagged deleted in the returned list get no row.
                        if (!member.delete) {
                            final RemovableItemView rView = new RemovableItemView(getActivity(), i, member.getName());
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
                // The decorator is given the new list so its next picker launch starts from the
                // current attendees.
                entityChooserDecorator.bind(mTask.getAttendees());
            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String resultHtml = data.getStringExtra("edit_description");
                mTask.setDescriptionHtml(resultHtml);
                mDescription.setText(Html.fromHtml(mTask.getDescriptionHtml()));
            }
        }
    }

    /**
     * Sets or clears one bit of the flags field and leaves the others as they are. For a mask m,
     * checking gives flags | m and unchecking gives flags & ~m, so checking twice leaves the same
     * value.
     */
    public void toggleEmployees() {
        if (mSwitchAssignedTo.isChecked()) {
            //flag is on, add the employees
            mTask.setFlags(mTask.getFlags() | EEntryFlags.AllEmployees.getType());
        } else {
            //flag is off, clear the employees
            mTask.setFlags(mTask.getFlags() & ~EEntryFlags.AllEmployees.getType());
        }
    }

    private class CalendarsRequestListener extends BasePendingRequestListener<VeetroCalendar.List> {
        public CalendarsRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(VeetroCalendar.List results) {
            List<VeetroCalendar> calendarList = results;
            if (calendarList == null) {
                calendarList = new ArrayList<>();
            }
            // A default calendar is inserted at index 0, so the spinner always has at least one
            // item even when the server returns no list.
            calendarList.add(0, VeetroCalendar.getDefault());
            // The spinner is bound with the calendar id currently in mTask so it can show the
            // matching entry.
            mCalendarSpinner.bind(mTask.getCalendarID(), calendarList);
        }
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {
        public EmployeeRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            // Replaces any owner set earlier, including the one from the arguments. The attendees
            // become a one-element list holding the fetched employee only while none are held.
            mTask.setOwner(employee);
            // Example: when the arguments supplied an employee, onCreate already put one attendee
            // in the list, so the fetched employee only becomes owner and no second row is added.
            if (mTask.getAttendees() == null || mTask.getAttendees().isEmpty()) {
                final Entity member = employee;
                ArrayList<Entity> attendees = new ArrayList<Entity>();
                attendees.add(member);
                mTask.setAttendees(attendees);
                entityChooserDecorator.bind(mTask.getAttendees());
                // Index 0 matches the employee's position as the only attendee.
                final RemovableItemView rView = new RemovableItemView(getActivity(), 0, member.getName());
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

    private class SetEventRequestListener extends BasePendingRequestListener<Event> {
        private String mMessage;

        public SetEventRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event event) {
            // The dialog shown in saveToServer is closed before leaving, and the message given at
            // construction is passed to the base class when the screen finishes.
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }
    }
}
