/*
 * Hosts the paged form for creating or editing an event, with description, details, custom-field
 * and tag pages. Setup takes one of three paths: a new event is built from the fetched employee,
 * an existing one is fetched by id, or one already held in the "data" retained fragment is reused.
 * In every path the priority and calendar lists are fetched as well. Their listeners count down a
 * shared two-count latch and push the lists into the details page if it exists. Saving and
 * deleting both send the whole event through saveToServer, and a delete first sets the event's
 * delete flag.
 */
package com.weldenix.activity.controllers.events.edit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.BaseModuleAddEditActivity;
import com.weldenix.activity.controllers.tasks.edit.TaskEditDescriptionFragment;
import com.weldenix.activity.controllers.tasks.edit.TaskEditTagsFragment;
import com.weldenix.activity.core.FragmentPagerAdapterWrapper;
import com.weldenix.activity.core.RetainedFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.CalendarsRequest;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.EventRequest;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.util.DialogUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class EventAddEditActivity extends BaseModuleAddEditActivity implements FragmentPagerAdapterWrapper {
    private static final String TAG = EventAddEditActivity.class.getSimpleName();

    /**
     * Page indices that match the order of titles in getContentTitles; they key the fragments in
     * getFragments and choose the page in getItem.
     */
    private static final int VIEW_PAGER_DESCRIPTION = 0;
    private static final int VIEW_PAGER_DETAILS = 1;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 2;
    private static final int VIEW_PAGER_TAGS = 3;

    /**
     * Holds the current event under the tag "data"; setupDataAndInitializeUI reads it first, so an
     * event already loaded or built is reused instead of requested again.
     */
    private RetainedFragment<Event> dataFragment;

    private Event mTask;
    private ArrayList<EntryCustomStage> mPriorities;
    private ArrayList<VeetroCalendar> mCalendars;
    private ArrayList<ProjectStageGroup> mProjectStageGroups;
    /**
     * Set to a count of two before each round of list requests; the priority and calendar
     * listeners each count it down once, and it is also handed to the employee or event request.
     */
    private CountDownLatch latch;
    /**
     * True when mId is 0; decides whether the menu offers delete.
     */
    private boolean flagNew;

    @Override
    protected String[] getContentTitles() {
        return new String[]{
                getResources().getString(R.string.description),
                getResources().getString(R.string.details),
                getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.tags)
        };
    }

    @Override
    protected int getTitleResId() {
        return R.string.event_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.event_new;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragment under this tag, so a new
        // one is added only when none is found, keeping a single data holder.
        dataFragment = (RetainedFragment<Event>) fm.findFragmentByTag("data");

        if (dataFragment == null) {
            dataFragment = new RetainedFragment<Event>();
            fm.beginTransaction().add(dataFragment, "data").commit();
        }

    }

    @Override
    protected void setupDataAndInitializeUI() {
        // An event already set on this instance takes precedence over the retained copy.
        if (mTask == null) {
            mTask = dataFragment.getData();
        }

        if (mTask == null) {
            // An mId of 0 means there is no existing event, so one is built locally from the
            // current employee instead of fetched.
            if (mId == 0) {
                // new
                performRequestsNew();
                flagNew = true;
            } else {
                // edit
                performRequests();
                flagNew = false;
            }
        } else {
            // The event comes from the data fragment; the priority and calendar lists are fetched
            // again because they are not retained.
            flagNew = mId == 0;
            // No employee or event request runs on this path, so only the two list listeners count
            // this latch down.
            latch = new CountDownLatch(2);

            EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
            priorityRequest.setPriority(0);
            spiceManager.execute(priorityRequest,
                    priorityRequest.getCacheKey(),
                    -1L,
                    new PriorityListRequestListener());

            CalendarsRequest calendarsRequest = new CalendarsRequest(mEntityId);
            spiceManager.execute(calendarsRequest,
                    calendarsRequest.getCacheKey(),
                    -1L,
                    new CalendarsRequestListener());

            // The UI is prepared right away with the retained event while the lists are still
            // loading; the list listeners bind them to the details page when they arrive.
            prepareUI();
        }
    }

    @Override
    protected void handleConfirmDelete() {
        // Deletion reuses the save request with the delete flag set; SetEventRequestListener
        // clears the flag again if the request fails.
        mTask.setDelete(true);
        saveToServer("Event deleted");
    }

    private void performRequestsNew() {
        latch = new CountDownLatch(2);

        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        priorityRequest.setPriority(0);

        spiceManager.execute(priorityRequest,
                priorityRequest.getCacheKey(),
                -1L,
                new PriorityListRequestListener());

        CalendarsRequest calendarsRequest = new CalendarsRequest(mEntityId);

        spiceManager.execute(calendarsRequest,
                calendarsRequest.getCacheKey(),
                -1L,
                new CalendarsRequestListener());

        // The employee request shares the latch, which reaches zero once both list listeners have
        // counted it down.
        EmployeeRequest employeeRequest = new EmployeeRequest(mEntityId, latch);

        spiceManager.execute(employeeRequest,
                employeeRequest.getCacheKey(),
                employeeRequest.getCacheDuration(),
                new EmployeeRequestListener());
    }

    private void performRequests() {
        latch = new CountDownLatch(2);

        EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
        priorityRequest.setPriority(0);
        // Unlike the other list requests here, this one is run without a cache key or expiry.
        spiceManager.execute(priorityRequest, new PriorityListRequestListener());

        CalendarsRequest calendarsRequest = new CalendarsRequest(mEntityId);
        spiceManager.execute(calendarsRequest,
                calendarsRequest.getCacheKey(),
                -1L,
                new CalendarsRequestListener());

        // The detailed event request shares the latch counted down by the two list listeners.
        EventRequest eventRequest = new EventRequest(mId, latch);
        eventRequest.setDetailed(true);

        spiceManager.execute(eventRequest,
                new EventRequestListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_edit, menu);

        // A new event has nothing to delete, so the item is removed here and also recorded as
        // hidden below.
        if (flagNew) {
            menu.removeItem(R.id.delete);
        }

        mActionItemVisibilityController = new ActionItemVisibility(this, menu);

        mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
        mActionItemVisibilityController.putMenuItemState(R.id.save, true);
        // All recorded items stay hidden while isLoading is set.
        mActionItemVisibilityController.setVisibility(!isLoading);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                showDiscardDialog();
                break;

            case R.id.save:
                // Nothing is sent unless validation passes; validateForm shows its own alert
                // otherwise.
                if (validateForm()) {
                    saveToServer("Event Saved");
                }
                break;

            case R.id.delete:
                showConfirmDeleteDialog();
                break;

            default:
                // Unhandled items go to the base class; each handled case returns true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void saveToServer(String message) {
        mTask.prepareForServerTransfer();

        // SetEventRequestListener dismisses this dialog on failure; on success, setServerSuccess
        // takes over.
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);

        SetEventRequest request = new SetEventRequest(mTask);

        spiceManager.execute(request, new SetEventRequestListener(message));
    }

    private boolean validateForm() {
        boolean valid = false;

        // The index is checked against the page count before the registered fragment is looked up,
        // and focus is cleared on the visible page before the event's fields are checked.
        if (mCurrentPosition >= 0 && mCurrentPosition < CONTENT.length) {
            clearWidgetFocus(mAdapter.getRegisteredFragment(mCurrentPosition));
        }

        // Checks stop at the first failure and show only that alert; for example, an empty name
        // with a missing start date gives only "Title is required".
        if (TextUtils.isEmpty(mTask.getName())) {
            Crouton.makeText(this, "Title is required", Style.ALERT).show();
        } else if (mTask.getDateStart() == null) {
            Crouton.makeText(this, "Date Start is required", Style.ALERT).show();
        } else if (mTask.getDateEnd() == null) {
            Crouton.makeText(this, "Date End is required", Style.ALERT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    private class EventRequestListener extends BasePendingRequestListener<Event> {
        public EventRequestListener() {
            super(EventAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event event) {
            // Storing the fetched event in the retained fragment lets a recreated activity take
            // the reuse path in setupDataAndInitializeUI instead of fetching it again.
            mTask = event;

            dataFragment.setData(mTask);

            prepareUI();
        }
    }

    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {
        public PriorityListRequestListener() {
            super(EventAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            dismissProgressDialog();

            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            // A fresh list is built on every result, and a null result leaves it empty rather than
            // null.
            mPriorities = new ArrayList<EntryCustomStage>();

            if (entryCustomStages != null) {
                for (EntryCustomStage stage : entryCustomStages) {
                    mPriorities.add(stage);
                }
            }

            latch.countDown();

            // The details page may already exist before this list arrives, so the list is pushed
            // into the page the pager shows, which after a recreation is the restored one.
            EventEditDetailsFragment details = (EventEditDetailsFragment) mAdapter.getRegisteredFragment(VIEW_PAGER_DETAILS);
            if (details != null) {
                details.bindPriorities(mPriorities);
            }
        }
    }

    private class CalendarsRequestListener extends BasePendingRequestListener<VeetroCalendar.List> {
        public CalendarsRequestListener() {
            super(EventAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            dismissProgressDialog();

            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(VeetroCalendar.List results) {

            mCalendars = results;

            if (mCalendars == null) {
                mCalendars = new ArrayList<VeetroCalendar>();
            }

            // The default calendar is always placed first, so the list has at least one entry even
            // when the request returns nothing; two fetched calendars give a list of three.
            mCalendars.add(0, VeetroCalendar.getDefault());

            latch.countDown();

            EventEditDetailsFragment details = (EventEditDetailsFragment) mAdapter.getRegisteredFragment(VIEW_PAGER_DETAILS);
            if (details != null) {
                // As with priorities, the list goes into the details page the pager currently
                // holds.
                details.bindCalendars(mCalendars);
            }
        }
    }

    private class EmployeeRequestListener extends BasePendingRequestListener<Employee> {
        public EmployeeRequestListener() {
            super(EventAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            dismissProgressDialog();

            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            mTask = new Event();
            mTask.setOwner(employee);
            // Type 2 and the Event flag are set on every newly built event.
            mTask.setEventType(2);
            mTask.setFlag(EEntryFlags.Event.getType());

            // Parent entry, lead and relation are copied only when the base class provides them;
            // the parent entry and lead are each set as both an id and an object.
            if (mParentEntry != null) {
                mTask.setEntryID_Parent(mParentEntry.getEntryID());
                mTask.setParentEntry(mParentEntry);
            }

            if (mParentLead != null) {
                mTask.setLeadID(mParentLead.getLeadID());
                mTask.setLeadObject(mParentLead);
            }

            if (mEntity != null) {
                mTask.setRelation(mEntity);
            }

            // The new event is retained so a recreation reuses it instead of building another from
            // a fresh employee request.
            dataFragment.setData(mTask);

            prepareUI();
        }
    }

    private class SetEventRequestListener extends BasePendingRequestListener<Event> {

        /**
         * Passed on to setServerSuccess; save and delete supply different texts.
         */
        private String mMessage;

        public SetEventRequestListener(String message) {
            super(EventAddEditActivity.this);

            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Clearing the flag means a failed delete leaves the event as it was, so a later save
            // does not delete it.
            mTask.setDelete(false);
            dismissProgressDialog();

            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event task) {

            // The event returned by the server is not stored; the outcome is reported using the
            // local event's delete flag.
            setServerSuccess(mMessage, mTask.isDelete());
        }
    }

    private class PSGRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {
        public PSGRequestListener() {
            super(EventAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            dismissProgressDialog();

            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
            // A blank group is placed first, ahead of the fetched groups.
            mProjectStageGroups = new ArrayList<ProjectStageGroup>();
            mProjectStageGroups.add(new ProjectStageGroup());

            for (ProjectStageGroup stage : projectStageGroups) {
                mProjectStageGroups.add(stage);
            }

            // Counts down the same latch as the priority and calendar listeners.
            latch.countDown();
        }
    }

    /**
     * Each fragment gets its own Bundle with the event and all three lists; any list not yet
     * fetched is stored as null.
     */
    private Fragment decorateWithArgs(Fragment fragment) {
        Bundle args = new Bundle();
        args.putParcelable(Constants.PREFERENCE_TASK, mTask);
        args.putParcelableArrayList("frag-args-priorities", mPriorities);
        args.putParcelableArrayList("frag-args-calendars", mCalendars);
        args.putParcelableArrayList("frag-args-psgs", mProjectStageGroups);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public SparseArray<Fragment> getFragments() {
        SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        // Entries are keyed by page index, so the order they are put in does not matter.
        fragments.put(VIEW_PAGER_DETAILS, decorateWithArgs(new EventEditDetailsFragment()));
        fragments.put(VIEW_PAGER_CUSTOM_FIELDS, decorateWithArgs(new EventEditCustomFieldsFragment()));
        fragments.put(VIEW_PAGER_TAGS, decorateWithArgs(new TaskEditTagsFragment()));
        fragments.put(VIEW_PAGER_DESCRIPTION, decorateWithArgs(new TaskEditDescriptionFragment()));

        return fragments;
    }

    /**
     * Only the details page gets the lists; every page gets the event.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Bundle args = new Bundle();

        switch (position) {
            case VIEW_PAGER_DETAILS:
                fragment = new EventEditDetailsFragment();

                args.putParcelableArrayList("frag-args-priorities", mPriorities);
                args.putParcelableArrayList("frag-args-calendars", mCalendars);
                args.putParcelableArrayList("frag-args-psgs", mProjectStageGroups);
                break;

            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new EventEditCustomFieldsFragment();
                break;

            case VIEW_PAGER_TAGS:
                fragment = new TaskEditTagsFragment();
                break;

            // Covers the description page and any position other than the three above.
            default:
                fragment = new TaskEditDescriptionFragment();
                break;
        }

        args.putParcelable(Constants.PREFERENCE_TASK, mTask);

        fragment.setArguments(args);

        return fragment;
    }
}
