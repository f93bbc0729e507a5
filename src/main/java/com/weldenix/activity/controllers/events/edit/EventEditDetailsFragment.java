/*
 * Edits the details of an event held in the inherited mTask object. onCreate reads the priority,
 * calendar and stage-group lists from the arguments, onCreateView inflates the layout, and
 * onViewCreated wires each widget to a field of mTask. Switches, spinners and the location box
 * write into mTask as soon as they change. Chooser screens report back through onActivityResult,
 * keyed by request code. Start and end dates and the recurrence settings reach mTask only when
 * removeFocusFromViews runs, so it must run before the task is read back.
 */
package com.weldenix.activity.controllers.events.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.controllers.tasks.edit.TaskBaseEditNetworkFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.presentation.presenters.RecurrenceViewManager;
import com.weldenix.activity.presentation.views.RecurrenceView;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.LeadChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.PrioritySpinner;
import com.weldenix.activity.widgets.TimeChooserTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventEditDetailsFragment extends TaskBaseEditNetworkFragment implements EditFormFragment
{
    /**
     * Bundle keys for the parcelable lists read in onCreate; whoever creates the fragment must
     * store the lists under these same keys.
     */
    public static final  String ARGS_FRAGMENT_PRIORITIES = "frag-args-priorities";
    public static final  String ARGS_FRAGMENT_CALENDARS  = "frag-args-calendars";
    public static final  String ARGS_FRAGMENT_PSGS       = "frag-args-psgs";
    /**
     * Request codes handed to the chooser widgets and matched again in onActivityResult, so each
     * of the five values must stay distinct.
     */
    public static final  int    REQUEST_CODE_LEAD        = 1;
    public static final  int    REQUEST_CODE_OWNER       = 2;
    private static final String TAG                      = "EventEditDetailsFragment";
    private static final int    REQUEST_CODE_CONTACT     = 3;
    private static final int    REQUEST_CODE_ATTACHED_TO = 4;
    private static final int    REQUEST_CODE_ATTENDEES   = 5;

    private PrioritySpinner mPrioritySpinner;
    private NetworkSpinner  mCalendarSpinner;

    private EntityChooserTextView    mCreatedBy;
    private EntryChooserTextView     mAttachedTo;
    private LeadChooserTextView      mLeadText;
    private EntityChooserTextView    mClient;
    /**
     * These lists stay null when there are no arguments or a key is absent; the spinners are bound
     * with whatever value is here, and bindPriorities and bindCalendars can replace them later.
     */
    private ArrayList<EntryCustomStage>   mPriorities;
    private ArrayList<VeetroCalendar>     mCalendars;
    private ArrayList<ProjectStageGroup> mProjectStageGroups;

    private RecurrenceView        mRecurrenceView;
    private RecurrenceViewManager mRecurrenceManager;

    private DateChooserTextView mDurationStartDate;
    private TimeChooserTextView mDurationStartTime;
    private DateChooserTextView mDurationEndDate;
    private TimeChooserTextView mDurationEndTime;
    /**
     * Each manager pairs a date view with a time view and converts between them and the task's
     * server date strings.
     */
    private DateTimeViewManager mDurationStartManager;
    private DateTimeViewManager mDurationEndManager;

    private SwitchCompat mSwitchAllDay;
    private SwitchCompat mAllEmployees;

    private EditText mLocationName;

    private EntityChooserDecorator mManage;
    private LinearLayout           mAssignedToContainer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments the lists keep their null defaults rather than failing here.
        Bundle args = getArguments();
        if (args != null)
        {
            mPriorities = args.getParcelableArrayList(ARGS_FRAGMENT_PRIORITIES);
            mCalendars = args.getParcelableArrayList(ARGS_FRAGMENT_CALENDARS);
            mProjectStageGroups = args.getParcelableArrayList(ARGS_FRAGMENT_PSGS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.event_edit_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Views are looked up through getView(), which returns the inflated layout only once
        // onCreateView has returned, so the wiring happens here and not in onCreate.
        initUIComponents();
    }

    private void initUIComponents()
    {
        // The owner chooser passes REQUEST_CODE_OWNER, so its result comes back to the owner
        // branch of onActivityResult.
        mCreatedBy = (EntityChooserTextView) getView().findViewById(R.id.createdby_chooser);
        mCreatedBy.init(mTask.getOwner(), EntityChooserTextView.Type.INTERNAL,
                        1, REQUEST_CODE_OWNER, this,
                        getSpiceManagerFromActivity());

        mLeadText = (LeadChooserTextView) getView().findViewById(R.id.lead_chooser);
        mLeadText.init(mTask.getLeadObject(),
                       REQUEST_CODE_LEAD, this);

        mClient = (EntityChooserTextView) getView().findViewById(R.id.client_chooser);
        mClient.init(mTask.getRelation(), EntityChooserTextView.Type.EXTERNAL,
                     1, REQUEST_CODE_CONTACT, this,
                     getSpiceManagerFromActivity());

        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
        mAttachedTo.init(mTask.getParentEntry(),
                         REQUEST_CODE_ATTACHED_TO, this);

        mDurationStartDate = (DateChooserTextView) getView().findViewById(R.id.date_from);
        mDurationStartTime = (TimeChooserTextView) getView().findViewById(R.id.time_from);
        // Both managers start from the task's own start and end strings, before any all-day
        // adjustment below.
        mDurationStartManager = new DateTimeViewManager(mDurationStartDate, mDurationStartTime, mTask.getDateStartString(), this);

        mDurationEndDate = (DateChooserTextView) getView().findViewById(R.id.date_to);
        mDurationEndTime = (TimeChooserTextView) getView().findViewById(R.id.time_to);
        mDurationEndManager = new DateTimeViewManager(mDurationEndDate, mDurationEndTime, mTask.getDateEndString(), this);

        mSwitchAllDay = (SwitchCompat) getView().findViewById(R.id.switch_all_day);
        boolean isAllDay = mTask.isAllDay();
        if (isAllDay) {
            // An all-day date names its day in its digits, as the events list reads it, so the
            // chooser shows that day in any time zone and saving sends the same day back.
            mDurationStartManager.saveDate(DateTimeUtils2.serverToDateAsIs(mTask.getDateStartString()));
            mDurationEndManager.saveDate(DateTimeUtils2.serverToDateAsIs(mTask.getDateEndString()));
        }
        // setAllDay runs after any saveDate above, so the managers switch to all-day mode holding
        // the date as the list shows it.
        mSwitchAllDay.setChecked(isAllDay);
        mDurationStartManager.setAllDay(isAllDay);
        mDurationEndManager.setAllDay(isAllDay);

        // The listener is attached only after setChecked, so setting the initial state does not
        // fire it and does not touch the task's time-component flag.
        mSwitchAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mDurationStartManager.setAllDay(isChecked);
                mDurationEndManager.setAllDay(isChecked);
                // The time-component flag is kept as the inverse of all-day: turning all-day on
                // clears it.
                mTask.setHasTimeComponent(!isChecked);
            }
        });

        mLocationName = (EditText) getView().findViewById(R.id.location_name);
        mLocationName.setText(mTask.getLocation());
        // The text is copied into the task on every focus change, gaining or losing.
        // removeFocusFromViews clears focus so that the last edit is stored.
        mLocationName.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                TextView tv = (TextView) v;
                mTask.setLocation(tv.getText().toString());
            }
        });

        mAllEmployees = (SwitchCompat) getView().findViewById(R.id.switch_assignedto);
        // The switch mirrors the task's assigned-to-all flag, and the listener below writes
        // changes straight back to the task.
        if (mTask.isAssignedToAll())
        {
            mAllEmployees.setChecked(true);
        }
        else
        {
            mAllEmployees.setChecked(false);
        }

        mAllEmployees.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mTask.setAssignedToAll(isChecked);
            }
        });

        // Try to handle Assigned to
        mAssignedToContainer = (LinearLayout) getView().findViewById(R.id.assignedto_container);

        // The label is looked up as an EntityChooserTextView but used as a TextView. The decorator
        // attaches the attendee chooser to it with REQUEST_CODE_ATTENDEES.
        TextView label = (EntityChooserTextView) getView().findViewById(R.id.manage_employees);

        mManage = new EntityChooserDecorator(label, mTask.getAttendees(),
                                             EntityChooserDecorator.Type.ALL, REQUEST_CODE_ATTENDEES, this);

        // The container lists the current attendees, and it is rebuilt with the new list after
        // each attendee selection.
        ViewHelper.reloadEntityContainer(mAssignedToContainer, mTask.getAttendees(), getActivity());

        mCalendarSpinner = (NetworkSpinner) getView().findViewById(R.id.calendar_spinner);
        // The spinner selects the task's calendar ID among mCalendars, which may still be null
        // here until bindCalendars supplies the list.
        mCalendarSpinner.bind(mTask.getCalendarID(), mCalendars);

        mCalendarSpinner.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener()
        {
            @Override
            public void onSelection(int id)
            {
                mTask.setCalendarID(id);
            }
        });

        mRecurrenceView = (RecurrenceView) getView().findViewById(R.id.recurrence);
        mRecurrenceManager = new RecurrenceViewManager(mRecurrenceView);
        // The reference date comes from the task's start string. If that string does not parse, no
        // reference date is set on the recurrence manager.
        Date dateStart = DateTimeUtils2.serverToDate(mTask.getDateStartString());
        if (dateStart != null)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateStart);
            mRecurrenceManager.setReferenceDate(cal);
        }
        // The recurrence fields are loaded from the task here and copied back only in
        // removeFocusFromViews, so edits in the recurrence view are not in the task before then.
        mRecurrenceManager.setRecurrenceType(mTask.getIntervalType());
        mRecurrenceManager.setIntervalFrequency(mTask.getFrequencyInterval());
        mRecurrenceManager.setFrequencyEndType(mTask.getFrequencyEndType());
        mRecurrenceManager.setMaxOccurances(mTask.getMaxOccurances());
        mRecurrenceManager.setRecurrenceOffsets(mTask.getOffsets());

        mPrioritySpinner = (PrioritySpinner) getView().findViewById(R.id.priority_spinner);

        // The priority list may also still be null here; bindPriorities rebinds the spinner once
        // the list is available.
        mPrioritySpinner.bind(mTask.getPriority(), mPriorities);
        mPrioritySpinner.setPrioritySelectionListener(new PrioritySpinner.PrioritySelectionListener()
        {
            @Override
            public void onPrioritySelected(int id)
            {
                mTask.setPriority(id);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result code, such as a cancelled chooser, leaves the task and the views as
        // they were.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_LEAD)
            {
                // Every chooser returns its choice in the "selection" extra: one parcelable for
                // the lead and parent-entry choosers, a list for the entity choosers.
                LeadResponse leadResponse = data.getParcelableExtra("selection");
                // The lead is cleared first, with ID 0 meaning no lead, so a null selection
                // removes it. The chooser is rebound in both cases.
                mTask.setLeadID(0);
                mTask.setLeadObject(null);
                if (leadResponse != null)
                {
                    mTask.setLeadObject(leadResponse);
                    mTask.setLeadID(leadResponse.getLeadID());
                }
                mLeadText.bind(leadResponse);
            }
            else if (requestCode == REQUEST_CODE_OWNER)
            {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // Only the first selected entity becomes the owner, and an empty list clears the
                // owner. The chooser is then rebound from the task rather than from the list.
                if (selectedEntities.size() > 0)
                {
                    mTask.setOwner(selectedEntities.get(0));
                }
                else
                {
                    mTask.setOwner(null);
                }

                mCreatedBy.bind(mTask.getOwner());
            }
            else if (requestCode == REQUEST_CODE_CONTACT)
            {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // The contact follows the same rule as the owner: the first entity is used, and an
                // empty list sets the relation to null.
                if (selectedEntities.size() > 0)
                {
                    mTask.setRelation(selectedEntities.get(0));
                }
                else
                {
                    mTask.setRelation(null);
                }
                mClient.bind(mTask.getRelation());
            }
            else if (requestCode == REQUEST_CODE_ATTENDEES)
            {
                // The selection replaces the whole attendee list. The container and the decorator
                // are both refreshed from that same list so they stay in step with the task.
                ArrayList<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                mTask.setAttendees(selectedEntities);
                ViewHelper.reloadEntityContainer(mAssignedToContainer, selectedEntities, getActivity());
                mManage.bind(selectedEntities);
            }
            else if (requestCode == REQUEST_CODE_ATTACHED_TO)
            {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A null selection clears the parent entry, with ID 0 standing for no parent. The
                // chooser is rebound either way.
                mTask.setEntryID_Parent(0);
                mTask.setParentEntry(null);
                if (entry != null)
                {
                    mTask.setEntryID_Parent(entry.EntryID);
                    mTask.setParentEntry(entry);
                }
                mAttachedTo.bind(entry);
            }
        }
    }

    @Override
    public void removeFocusFromViews()
    {
        // Clearing focus first fires the location listener, so typed text reaches the task before
        // the dates and recurrence are copied.
        mLocationName.clearFocus();
        // Both dates are converted with the switch's current all-day state, so a toggle made after
        // loading decides which server form is stored.
        mTask.setDateStart(mDurationStartManager.getServerDateDisplay(mSwitchAllDay.isChecked()));
        mTask.setDateEnd(this.mDurationEndManager.getServerDateDisplay(mSwitchAllDay.isChecked()));

        // These five recurrence values are copied back in the same order they were loaded in
        // initUIComponents.
        mTask.setIntervalType(this.mRecurrenceManager.getRecurrenceType());
        mTask.setFrequencyInterval(this.mRecurrenceManager.getIntervalFrequency());
        mTask.setFrequencyEndType(this.mRecurrenceManager.getFrequencyEndType());
        mTask.setMaxOccurances(this.mRecurrenceManager.getMaxOccurances());
        mTask.setOffsets(this.mRecurrenceManager.getOffsets());
    }

    /**
     * mPrioritySpinner is assigned in initUIComponents, so this must not be called before the view
     * has been created.
     */
    public void bindPriorities(ArrayList<EntryCustomStage> priorities)
    {
        mPriorities = priorities;
        mPrioritySpinner.bind(mTask.getPriority(), mPriorities);
    }

    /**
     * The same rule holds here: the calendar spinner exists only after onViewCreated, and
     * rebinding keeps the task's current calendar ID selected when it is in the new list.
     */
    public void bindCalendars(ArrayList<VeetroCalendar> calendars)
    {
        mCalendars = calendars;
        mCalendarSpinner.bind(mTask.getCalendarID(), mCalendars);
    }
}
