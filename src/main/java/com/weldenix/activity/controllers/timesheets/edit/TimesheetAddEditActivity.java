/*
 * Screen for creating, editing and deleting a timesheet entry. A manual entry is posted to the
 * server; an auto entry becomes a running timer row in the local timer table.
 * setupDataAndInitializeUI picks one of three loading paths: a new entry built locally with
 * parallel requests for the activity list and server defaults, an existing id fetched together
 * with the activity list, or a model passed in the intent that needs only the activity list.
 * Listener callbacks set the shared flags, fill mTimesheetActivities and open the form through
 * prepareUI, after which initFragment hands the model, the list and the type to
 * TimesheetEditFragment. Saving and deleting both go through saveToServer and
 * SetEventRequestListener, which also drops any local timer row once the server accepts the
 * change.
 */
package com.weldenix.activity.controllers.timesheets.edit;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.ActionItemVisibility;
import com.weldenix.activity.controllers.SimpleModuleAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.db.TimesheetContract;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.GetInitialEventRequest;
import com.weldenix.activity.network.requests.EventRequest;
import com.weldenix.activity.network.requests.GetInitialEventServiceRequest;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.network.requests.TimesheetActivitiesRequest;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.MiscUtils;
import com.weldenix.activity.util.ViewHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Relies on the base class for mId, the parent, lead and entity context, spiceManager and the
 * progress and success helpers; only the timesheet-specific loading, saving and deleting live
 * here.
 */
public class TimesheetAddEditActivity extends SimpleModuleAddEditActivity {
    /**
     * Values of mType, read from the KEY_TIMESHEET_TYPE extra: manual entries are saved to the
     * server, and auto entries are inserted as local timer rows.
     */
    public static final int TYPE_MANUAL = 1;
    public static final int TYPE_AUTO = 2;
    public static final String KEY_TIMESHEET_TYPE = "timesheet-type";
    public static final String ARG_TIMESHEET = "timesheet";
    public static final String ARG_TIMER_ID = "timer-id";
    public static String KEY_STOPWATCH = "stopwatch-obj";
    private static final String TAG = TimesheetAddEditActivity.class.getSimpleName();

    /**
     * True only when the entry was built locally because mId is 0; it removes the delete action
     * and makes the form wait for both startup requests before opening.
     */
    private boolean flagNew;

    // models
    private Event mTimesheet;
    /**
     * One list instance for the screen's lifetime: each activities response clears and refills it,
     * and initFragment passes it to the form.
     */
    private ArrayList<TimesheetActivity> mTimesheetActivities;

    /**
     * Created only in performRequests; a null latch is how the activities listener tells the other
     * two loading paths from the existing-id path.
     */
    private CountDownLatch latch;

    /**
     * Id of the local timer row this screen was opened for, or -1 when the intent carries none; -1
     * turns every local timer delete into a no-op.
     */
    private int mTimerId;
    /**
     * Defaults to 1, which is TYPE_MANUAL, when the intent omits the extra.
     */
    private int mType;

    /** whether the request to activities is finished */
    private boolean activitiesLoaded = false;
    /** whether the request to get initial values for a new timesheet is finished */
    private boolean initialEventLoaded = false;
    private String uniqueID = "";


    @Override
    protected int getTitleResId() {
        return R.string.timesheet_edit;
    }

    @Override
    protected int getTitleNewResId() {
        return R.string.timesheet_add;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_timesheets;
    }

    @Override
    protected int getColorResId() {
        return R.color.orange_primary;
    }

    /**
     * Set initial duration to 0
     */
    private void initializeDuration() {
        Duration duration = new Duration();
        duration.setHours(0);
        duration.setMinutes(0);
        mTimesheet.setDuration(duration);
    }

    /**
     * Set initial start date to current date/time
     */
    private void initializeDateStart() {
        Calendar now = Calendar.getInstance();
        // seconds are set to 1
        now.set(Calendar.SECOND, 1);
        // The same server-format string goes into both dateStart and dateStartString, so code
        // reading either field sees the new time; the auto save path calls this method again to
        // stamp the timer's start.
        String dateStartStr = DateTimeUtils2.formatDateTime(this, now.getTimeInMillis(), DateTimeUtils2.FORMAT_SERVER_TRANSFER);
        mTimesheet.setDateStart(dateStartStr);
        mTimesheet.setDateStartString(dateStartStr);
    }

    /**
     * If there is no model object and no id, it's a new timesheet: requests the activities and the
     * initial values for it. With an id, loads the existing timesheet and the activities.
     * Otherwise only the activities are requested.
     */
    @Override
    protected void setupDataAndInitializeUI() {
        if (mTimesheet == null) {
            if (mId == 0) {
                // entry ID is 0, means a new entry needs to be created
                mTimesheet = new Event();
                // Fixed values for every new entry; the owner is the entity this screen was opened
                // for.
                mTimesheet.setEventType(1);
                mTimesheet.setOwner(new Employee(mEntityId));
                mTimesheet.setFlag(EEntryFlags.Journal.getType());
                mTimesheet.setCalendarID(1);
                initializeDateStart();
                initializeDuration();

                // if there is a parent defined, add that relation
                if (mParentEntry != null) {
                    mTimesheet.setEntryID_Parent(mParentEntry.getEntryID());
                    mTimesheet.setParentEntry(mParentEntry);
                }
                if (mParentLead != null) {
                    mTimesheet.setLeadID(mParentLead.getLeadID());
                    mTimesheet.setLeadObject(mParentLead);
                }
                if (mEntity != null) {
                    mTimesheet.setRelation(mEntity);
                }

                // Set before either request is queued, so both listeners already see the new-entry
                // state when they answer.
                flagNew = true;

                // request timesheet activities and initial values in parallel here

                // req 1: get timesheet activities
                TimesheetActivitiesRequest timesheetRequest = new TimesheetActivitiesRequest();
                spiceManager.execute(timesheetRequest, new TimesheetActivitiesRequestListener());

                // req 2: with some initial values, get the rest of the values
                int entryID_parent = 0;
                int leadID = 0;
                int relation = 0;
                if (mParentEntry != null) {
                    entryID_parent = mParentEntry.getEntryID();
                }
                if (mParentLead != null) {
                    leadID = mParentLead.getLeadID();
                }
                if (mEntity != null) {
                    relation = mEntity.getEntityID();
                }
                GetInitialEventRequest initialTimesheetRequest = new GetInitialEventRequest(1, entryID_parent, relation, leadID, 0);
                GetInitialEventServiceRequest serviceRequest = new GetInitialEventServiceRequest(initialTimesheetRequest);
                spiceManager.execute(serviceRequest, new GetInitialEventRequestListener());
            } else {
                // Existing entry: fetch it in full together with the activity list, and let the
                // event response open the form.
                performRequests();
                flagNew = false;
            }
        } else {
            // On this path latch stays null and flagNew keeps its default false, so the activities
            // listener calls newTimesheetInitialDone, which opens the form at once.
            TimesheetActivitiesRequest timesheetRequest = new TimesheetActivitiesRequest();
            spiceManager.execute(timesheetRequest, new TimesheetActivitiesRequestListener());
        }
    }

    private void performRequests() {
        // A count of one, released by the single activities response.
        latch = new CountDownLatch(1);

        // two request calls: activities and the event itself
        TimesheetActivitiesRequest timesheetRequest = new TimesheetActivitiesRequest();
        spiceManager.execute(timesheetRequest, new TimesheetActivitiesRequestListener());

        EventRequest eventRequest = new EventRequest(mId, latch);
        eventRequest.setDetailed(true);
        spiceManager.execute(eventRequest, new EventRequestListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize models between fragments
        mTimesheetActivities = new ArrayList<TimesheetActivity>();

        Intent intent = getIntent();
        // A missing extra leaves mTimesheet null, which setupDataAndInitializeUI takes to mean the
        // entry must be built or fetched.
        mTimesheet = intent.getParcelableExtra(Constants.PREFERENCE_TASK);
        mTimerId = intent.getIntExtra(ARG_TIMER_ID, -1);
        mType = intent.getIntExtra(KEY_TIMESHEET_TYPE, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.task_edit, menu);

        // A new entry has nothing on the server to delete, so the item is removed outright as well
        // as recorded as off below.
        if (flagNew){
            menu.removeItem(R.id.delete);
        }
        mActionItemVisibilityController = new ActionItemVisibility(this, menu);
        mActionItemVisibilityController.putMenuItemState(R.id.delete, !flagNew);
        // Save's stored state is true only for TYPE_MANUAL, and setVisibility receives false while
        // isLoading is true.
        mActionItemVisibilityController.putMenuItemState(R.id.save, mType == TYPE_MANUAL);
        mActionItemVisibilityController.setVisibility(!isLoading);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back from the action bar asks before discarding edits instead of closing at
                // once.
                showDiscardDialog();
                break;
            case R.id.save:
                boolean isValid = validateForm();
                if (isValid) {
                    if (mType == TYPE_MANUAL) {
                        // NOTE: set date start with what's inside the startDate and startTime elements
                        if (TimesheetEditFragment.datetimeViewManager != null) {
                            // This is the fragment's static view manager, null until the form's
                            // view has been built; when it is null, the start already on the model
                            // is kept.
                            mTimesheet.setDateStartString(TimesheetEditFragment.datetimeViewManager.getServerDateDisplay());
                            mTimesheet.setDateStart(TimesheetEditFragment.datetimeViewManager.getServerDateDisplay());
                        }
                        saveToServer("Timesheet Saved");
                    } else if (mType == TYPE_AUTO) {
                        //saving the timer to local database
                        initializeDateStart();
                        // The start was just reset to now, so the timer counts from the moment
                        // Save is pressed; start_time stores that parsed instant in epoch
                        // milliseconds.
                        Date date = DateTimeUtils2.serverToDate(mTimesheet.getDateStart());
                        ContentValues cv = new ContentValues();
                        cv.put("title", mTimesheet.getName());
                        cv.put("activity_id", mTimesheet.getActivity());
                        cv.put("date_start", mTimesheet.getDateStart());
                        cv.put("start_time", date.getTime());
                        // The client, attached-to and owner columns are written only when those
                        // objects exist; otherwise they are left out of the row.
                        if (mTimesheet.getRelation() != null) {
                            cv.put("client_id", mTimesheet.getRelation().getEntityID());
                            cv.put("client_name", mTimesheet.getRelation().getName());
                        }
                        if (mTimesheet.getParentEntry() != null) {
                            cv.put("attached_to_id", mTimesheet.getParentEntry().getEntryID());
                            cv.put("attached_to_name", mTimesheet.getParentEntry().getName());
                            cv.put("attached_to_flags", mTimesheet.getParentEntry().getFlags());
                        }
                        if (mTimesheet.getOwner() != null) {
                            cv.put("owner_id", mTimesheet.getOwner().getEntityID());
                            cv.put("owner_name", mTimesheet.getOwner().getName());
                        }

                        getContentResolver().insert(TimesheetContract.Timer.CONTENT_URI, cv);
                        // No server request is made for a timer; the screen closes right after the
                        // insert.
                        finish();
                    }
                } else {
                    Crouton.makeText(this, "Please fill in the required fields", Style.ALERT).show();
                }
                break;
            case R.id.delete:
                showConfirmDeleteDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private boolean validateForm() {
        // The form fragment exists only after initFragment has committed it, so focus is cleared
        // only when it is found.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            clearWidgetFocus(fragment);
        }

        // A null or empty name fails, because TextUtils.isEmpty treats both as empty; no other
        // field is checked.
        return !TextUtils.isEmpty(mTimesheet.getName());
    }

    /**
     * Relies on some elements of mTimesheet to calculate dateEnd, and finally save it to the server
     *
     * @param message The success message that will be displayed
     */
    private void saveToServer(String message) {
        // A delete skips the end-date step and goes out with its delete flag set.
        if (!mTimesheet.isDelete()) {
            Duration durationObj = mTimesheet.getDuration();

            String dateStartServerStr = mTimesheet.getDateStart();
            Date startDate = DateTimeUtils2.serverToDate(dateStartServerStr);
            // When the start cannot be parsed, dateEnd keeps whatever value it already had.
            if (startDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                // End is the start with seconds forced to 1, plus the duration; for example, a
                // start of 09:15:00 with 1 h 30 min gives an end of 10:45:01.
                cal.set(Calendar.SECOND, 1);
                cal.add(Calendar.HOUR_OF_DAY, durationObj.getHours());
                cal.add(Calendar.MINUTE, durationObj.getMinutes());

                String dateEndServerStr = DateTimeUtils2.formatDateTime(this, cal.getTimeInMillis(), DateTimeUtils2.FORMAT_SERVER_TRANSFER);
                mTimesheet.setDateEnd(dateEndServerStr);
            }
        }
        mTimesheet.prepareForServerTransfer();

        // show progress bar and text
        mProgressDialogFragment = DialogUtil.showProgressDialog(this);

        SetEventRequest request = new SetEventRequest(mTimesheet);
        // The message travels with the listener and is shown only after the server answers
        // successfully.
        spiceManager.execute(request, new SetEventRequestListener(message));
    }

    private void deleteTimerFromDb() {
        // -1 means the screen was not opened for a timer, so nothing is removed; rows are matched
        // by their _id.
        if (mTimerId > -1) {
            String[] selectionArgs = {String.valueOf(mTimerId)};
            getContentResolver().delete(TimesheetContract.Timer.CONTENT_URI, "_id= ?", selectionArgs);
        }
    }

    private void initUIComponents() {
        mProgressBar = (ProgressBar) findViewById(R.id.pbar);
        mProgressBar.setVisibility(View.VISIBLE);

        ActionBar actionBar = getSupportActionBar();
        ViewHelper.configureActionBar(this, actionBar, (mId == 0) ? getString(getTitleNewResId()) : getString(getTitleResId()));
    }

    /**
     * Both startup listeners of a new entry call this, and only the second to arrive opens the
     * form. If the activities arrive first, initialEventLoaded is still false and nothing happens;
     * the initial-event response then finds both flags true and calls prepareUI. A failed request
     * never sets its flag, so the form does not open this way.
     */
    private void newTimesheetInitialDone() {
        if (flagNew) {
            // if it's a new timesheet, first must load default activities and some initial values from server
            if (activitiesLoaded && initialEventLoaded) {
                prepareUI();
            }
        } else {
            prepareUI();
        }
    }

    @Override
    protected void initFragment() {
        // The form is replaced rather than added, so running this again swaps the form instead of
        // stacking a second one.
        mProgressBar.setVisibility(View.GONE);

        Bundle args = new Bundle();
        args.putParcelable(Constants.PREFERENCE_TASK, mTimesheet);
        args.putParcelableArrayList(TimesheetEditFragment.ARGS_FRAGMENT_TIMESHEET_ACTIVITIES, mTimesheetActivities);
        args.putInt(KEY_TIMESHEET_TYPE, mType);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = new TimesheetEditFragment();
        fragment.setArguments(args);
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    protected void handleConfirmDelete() {
        // A timer with entry id 0 never reached the server, so only its local row is removed and
        // no request is sent; anything else is sent to the server flagged for deletion.
        if (mTimerId > -1 && mTimesheet.getEntryID() == 0) {
            // if no id, then it's a timer stored in local db only
            deleteTimerFromDb();
            setServerSuccess("Local timer deleted", true);
        } else {
            mTimesheet.setDelete(true);
            saveToServer("Timesheet deleted");
        }
    }

    /* -------------------------------- INNER CLASSES ------------------------------------------ */

    /** To request data for new timesheet */
    private class GetInitialEventRequestListener extends BasePendingRequestListener<Event> {
        public GetInitialEventRequestListener() {
            super(TimesheetAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failure leaves initialEventLoaded false, so a new entry's form is not opened
            // through this listener.
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event response) {
            // Marked as loaded even when the response is null, so the form still opens with the
            // local defaults; only a positive activity id replaces the model's activity.
            initialEventLoaded = true;

            if (response != null && response.getActivity() > 0) {
                // if initial values loaded, then set the default activity value
                mTimesheet.setActivity(response.getActivity());
            }

            newTimesheetInitialDone();
        }
    }

    /** To get list of timesheet activities, applies to both new and existing timesheets */
    private class TimesheetActivitiesRequestListener extends BasePendingRequestListener<TimesheetActivity.List> {

        public TimesheetActivitiesRequestListener() {
            super(TimesheetAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(TimesheetActivity.List results) {
            // Only active activities are kept; a null result leaves the list empty but still
            // counts as loaded.
            TimesheetActivity.List activeActivities = MiscUtils.getActiveActivities(results);

            activitiesLoaded = true;

            // Cleared before refilling, so a repeated response does not duplicate entries.
            mTimesheetActivities.clear();
            if (activeActivities != null) {
                mTimesheetActivities.addAll(activeActivities);
            }

            // the event request waits on the latch until the activities are loaded
            if (latch != null) {
                latch.countDown();
            } else {
                // NOTE: for the new timesheet entry
                newTimesheetInitialDone();
            }
        }
    }

    private class SetEventRequestListener extends BasePendingRequestListener<Event> {
        private String mMessage;

        public SetEventRequestListener(String message) {
            super(TimesheetAddEditActivity.this);
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Dropping the delete flag means a later Save is not sent as a delete and computes
            // dateEnd again.
            mTimesheet.setDelete(false);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event event) {
            // isDelete tells the success handler whether the entry was removed rather than saved.
            setServerSuccess(mMessage, mTimesheet.isDelete());

            // once saved to the server, remove the local timer if there is one
            deleteTimerFromDb();
        }
    }

    private class EventRequestListener extends BasePendingRequestListener<Event> {
        public EventRequestListener() {
            super(TimesheetAddEditActivity.this);
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Event event) {
            // The server's event replaces the model outright; dateStart is then filled from
            // dateStartString, because the form seeds its start pickers from dateStart.
            mTimesheet = event;

            mTimesheet.setDateStart(mTimesheet.getDateStartString());

            // On this path the form opens directly, without newTimesheetInitialDone.
            prepareUI();
        }
    }
}
