/*
 * Shows a paged list of timesheet (journal) entries for one chosen day, a header of running
 * timers, and a running total of hours. On start it builds the adapter and sends a calendar-view
 * request covering the date control's day. Each successful page adds cards and adds their hours to
 * mTotalDuration; while records remain, it advances the start index of that same request so the
 * endless scroll listener can fetch the next page. Timers are read from the Timer content table
 * into TimerView rows on start and written back on stop, and a bound TimerService plus local
 * broadcasts drive a lone timer. Picking a different day clears the list and reloads it.
 */
package com.weldenix.activity.controllers.timesheets;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PagedAdapter;
import com.weldenix.activity.adapters.inflaters.CardInflater;
import com.weldenix.activity.adapters.inflaters.TimesheetCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.controllers.timesheets.view.ViewTimesheetFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.db.TimesheetContract;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DatePickerFragment;
import com.weldenix.activity.widgets.TimerView;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Acts as the card listener for each timesheet card, as the date chooser listener of
 * DateControlView, and as the click listener of a lone TimerView.
 */
public class TimesheetsFragment extends BaseModuleListFragment
        implements CardInflater.SimpleCardListener, DateControlView.OnDateChooserListener,
        TimerView.OnSingleTimerClickListener {
    /**
     * Local broadcast actions handled by mTimerNotificationReceiver while the fragment is resumed.
     */
    public static final String INTENT_STOP = "com.weldenix.activity.intent.action.TIMER_STOP";
    public static final String INTENT_PLAY_OR_PAUSE = "com.weldenix.activity.intent.action.TIMER_PLAY_PAUSE";
    public static final int REQUEST_EDIT = 1;
    private static final String TAG = TimesheetsFragment.class.getSimpleName();
    private Toolbar toolbar;
    private TextView mDurationText;
    private PagedAdapter<CalendarView> mCardArrayAdapter;
    /**
     * Sum of getTotalHours over every card added since the last reset; refreshData and a reload in
     * onStart set it back to 0.
     */
    private float mTotalDuration;
    private DateControlView mDateControlView;
    /**
     * Custom stages keyed by their value, filled by ListCustomStageRequestListener and looked up
     * by entry priority in addCards.
     */
    private SparseArray<EntryCustomStage> mPriorities;
    /**
     * Stage groups keyed by ID; onCreate seeds key 0 with an empty group, so an entry whose
     * applied group is 0 still finds one.
     */
    private SparseArray<ProjectStageGroup> mPSGs;
    /**
     * Set by a swipe refresh so the next response, success or failure, clears the old cards and
     * stops the spinner.
     */
    private boolean mIsRefreshData;
    /**
     * Latest paged request; loadMoreData executes it again to get the next page.
     */
    protected CalendarViewsPagedRequest mPagedCalendarViewsRequest;
    /**
     * Handed to each CalendarViewsPagedRequest and counted down by both stage listeners on success
     * and on failure.
     */
    private CountDownLatch latch;
    /**
     * Subtracted from the server's record count when the adapter is told the full list size.
     */
    int countItemsRemovedThroughFilter = 0;
    /**
     * isLoading blocks a second page request while one is in flight; hasMoreItems is recomputed
     * from each page's end index.
     */
    private boolean isLoading = false;
    private boolean hasMoreItems = false;
    /**
     * Header row of the list holding one TimerView per stored timer; created in loadTimers and
     * refilled on each start.
     */
    private LinearLayout mTimerContainer;
    /**
     * Null until onServiceConnected runs and again after a disconnect.
     */
    private TimerService mTimerService;
    private ServiceConnection mTimerServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TimerService.LocalBinder binder = (TimerService.LocalBinder) service;
            mTimerService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTimerService = null;
        }
    };
    private BroadcastReceiver mTimerNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no intent or no action are ignored.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(INTENT_PLAY_OR_PAUSE)) {
                // The broadcast acts only when exactly one timer is shown; with none or several it
                // does nothing.
                if (mTimerContainer.getChildCount() == 1) {
                    TimerView timerView = (TimerView) mTimerContainer.getChildAt(0);
                    timerView.playOrPause(false);
                }
            } else if (action.equals(INTENT_STOP)) {
                if (mTimerContainer.getChildCount() == 1) {
                    TimerView timerView = (TimerView) mTimerContainer.getChildAt(0);
                    timerView.stop(false);
                }
            }
        }
    };

    @Override
    protected int getTitleResId() {
        return R.string.timesheets;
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
     * Keeps the current cards on screen (no clear) and lets the response clear them through
     * mIsRefreshData. Offline, no request is sent, so the spinner is stopped here at once.
     */
    @Override
    protected void refreshDataViewSwipe() {
        refreshData(false);
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            mIsRefreshData = true;
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    protected int getNavDrawerPosition() {
        return 3;
    }

    /**
     * Online, optionally empties the list, resets the total to 0 both in the field and on screen,
     * and requests the date control's day. Offline, only a toast is shown and the list and total
     * are left as they are.
     */
    private void refreshData(boolean clearListBeforeRefresh) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (clearListBeforeRefresh) {
                mCardArrayAdapter.clear();
            }
            mTotalDuration = 0f;
            mDurationText.setText(ViewHelper.formatHoursDuration(mTotalDuration));
            performRequests();
        } else {
            Toast.makeText(
                    getActivity(),
                    R.string.internet_connection_required,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mPriorities = new SparseArray<>();
        mPSGs = new SparseArray<>();
        // Key 0 gets an empty group so addCards can still look up entries with no group applied.
        mPSGs.put(0, new ProjectStageGroup());
        mTotalDuration = 0f;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.module_timesheets_list, container, false);
    }

    /**
     * The toolbar's elevation is removed on Lollipop and later while this fragment is shown;
     * onStop puts it back.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is built and the first page requested only on first start or when
        // mShouldReload is set; otherwise the existing adapter, with its loaded pages, is simply
        // attached again.
        if (mCardArrayAdapter == null || mShouldReload) {
            mTotalDuration = 0f;
            mShouldReload = false;
            TimesheetCardInflater cardInflater =
                    new TimesheetCardInflater(true, false, spiceManager);
            String emptyMessage =
                    String.format(getResources().getString(R.string.main_module_empty),
                            getString(R.string.timesheets));
            mCardArrayAdapter =
                    new PagedAdapter<>(getActivity(), cardInflater, emptyMessage);
            // The adapter is created before the listener is set and before performRequests, since
            // addCards and the request listener write into mCardArrayAdapter.
            cardInflater.setCardListener(this);
            performRequests();
        }
        listView.setAdapter(mCardArrayAdapter);
        // Starting the service as well as binding it keeps it running after onStop unbinds, so
        // timers can go on outside this screen.
        getActivity().startService(new Intent(getActivity(), TimerService.class));
        bindStopwatchService();
        // The container is empty here because saveTimersToDb removed every row on the last stop,
        // so rows are not duplicated.
        loadTimersFromDb();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_PLAY_OR_PAUSE);
        intentFilter.addAction(INTENT_STOP);
        // Registered in onResume and unregistered in onPause, so timer broadcasts are handled only
        // while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mTimerNotificationReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mTimerNotificationReceiver);
    }

    private void bindStopwatchService() {
        getActivity().bindService(new Intent(getActivity(), TimerService.class),
                mTimerServiceConn, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mTimerNotificationReceiver);
    }

    private void unbindStopwatchService() {
        // Skips unbinding while mTimerService is null, that is before the connection callback has
        // run or after a disconnect.
        if (mTimerService == null) return;
        getActivity().unbindService(mTimerServiceConn);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Timers are saved before the service is unbound and before the header rows are removed.
        saveTimersToDb();
        unbindStopwatchService();
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.z_app_bar));
        }
    }

    /**
     * For each TimerView, prepareForStop runs first, then the row with the timer's _id is updated
     * with its state, pause time and pause length; start time and the linked timesheet columns are
     * not written. All rows are then removed from the header.
     */
    private void saveTimersToDb() {
        int timerCount = mTimerContainer.getChildCount();
        for (int i = 0; i < timerCount; i++) {
            TimerView timerView = (TimerView) mTimerContainer.getChildAt(i);
            timerView.prepareForStop();
            Timer timer = timerView.getTimer();

            ContentValues cv = new ContentValues();

            cv.put("state", timer.getState());
            cv.put("pause_time", timer.getPauseTime());
            cv.put("pause_length", timer.getPauseLength());

            String[] selectionArgs = new String[]{
                    String.valueOf(timer.getId())
            };

            getActivity().getContentResolver().update(
                    TimesheetContract.Timer.CONTENT_URI, cv,
                    "_id = ?", selectionArgs);

        }
        mTimerContainer.removeAllViews();
    }

    /**
     * Reads every stored timer row and rebuilds a TimerView for each, wrapping the stored title,
     * date, activity, owner, calendar, parent entry and client in an Event.
     */
    private void loadTimersFromDb() {
        Cursor cursor = getActivity().getContentResolver().query(
                TimesheetContract.Timer.CONTENT_URI, null, null, null, null);
        if (cursor.getCount() > 0) {
            // Column indexes are looked up once by name and reused for each row.
            int idIndex = cursor.getColumnIndex("_id");
            int titleIndex = cursor.getColumnIndex("title");
            int startTimeIndex = cursor.getColumnIndex("start_time");
            int pauseTimeIndex = cursor.getColumnIndex("pause_time");
            int pauseLengthIndex = cursor.getColumnIndex("pause_length");
            int stateIndex = cursor.getColumnIndex("state");
            int dateStartIndex = cursor.getColumnIndex("date_start");
            int activityIdIndex = cursor.getColumnIndex("activity_id");
            int ownerIdIndex = cursor.getColumnIndex("owner_id");
            int ownerNameIndex = cursor.getColumnIndex("owner_name");
            int calendarIdIndex = cursor.getColumnIndex("calendar_id");
            int attachedToIndex = cursor.getColumnIndex("attached_to_id");
            int attacedToNameIndex = cursor.getColumnIndex("attached_to_name");
            int attacedToFlagsIndex = cursor.getColumnIndex("attached_to_flags");
            int clientIdIndex = cursor.getColumnIndex("client_id");
            int clientNameIndex = cursor.getColumnIndex("client_name");

            while (cursor.moveToNext()) {
                int id = cursor.getInt(idIndex);
                String title = cursor.getString(titleIndex);
                long startTime = cursor.getLong(startTimeIndex);
                long pauseTime = cursor.getLong(pauseTimeIndex);
                long pauseLength = cursor.getLong(pauseLengthIndex);
                int state = cursor.getInt(stateIndex);
                String dateStart = cursor.getString(dateStartIndex);
                int activityId = cursor.getInt(activityIdIndex);
                int ownerId = cursor.getInt(ownerIdIndex);
                String ownerName = cursor.getString(ownerNameIndex);
                int calendarId = cursor.getInt(calendarIdIndex);
                int attachedTo = cursor.getInt(attachedToIndex);
                String attachedName = cursor.getString(attacedToNameIndex);
                int attachedToFlags = cursor.getInt(attacedToFlagsIndex);
                int clientId = cursor.getInt(clientIdIndex);
                String clientName = cursor.getString(clientNameIndex);

                Event timesheet = new Event();
                timesheet.setName(title);
                timesheet.setDateStart(dateStart);
                timesheet.setActivity(activityId);
                timesheet.setOwner(new Entity(ownerId, ownerName));
                timesheet.setCalendarID(calendarId);
                EntrySearchResponse parentEntry = new EntrySearchResponse(attachedTo, attachedName);
                parentEntry.setFlags(attachedToFlags);
                timesheet.setParentEntry(parentEntry);
                timesheet.setRelation(new Entity(clientId, clientName));

                // Every restored timesheet is given event type 1 and the Journal flag whatever was
                // stored.
                timesheet.setEventType(1);
                timesheet.setFlag(EEntryFlags.Journal.getType());

                Timer timer = new Timer(id, startTime, pauseLength, pauseTime, state, timesheet);
                final TimerView timerView = new TimerView(getActivity(), timer);
                // The single-timer listener is attached only when the table holds exactly one row;
                // with two rows, neither TimerView gets it, and the play, pause and stop callbacks
                // of this fragment are not reached from them.
                if (cursor.getCount() == 1) {
                    timerView.setOnSingleTimerClickListener(this);
                }
                mTimerContainer.addView(timerView);
            }
        }
        // The cursor is closed whether or not it had rows.
        cursor.close();
    }

    /**
     * Builds the vertical container with dividers between rows and adds it to the list as a header
     * view; called from initUI.
     */
    private void loadTimers() {
        mTimerContainer = new LinearLayout(getActivity());
        mTimerContainer.setOrientation(LinearLayout.VERTICAL);
        mTimerContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        listView.addHeaderView(mTimerContainer);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_list_timesheet_add, menu);
    }

    /**
     * New timesheets are launched with id 0; the auto item passes type 2 and the manual item type
     * 1.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.auto:
                launchAddEditActivity(0, 2);
                break;
            case R.id.manual:
                launchAddEditActivity(0, 1);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * The add/edit screen reads the entry id from "primary_key" and the kind from
     * "timesheet-type"; its result comes back under Constants.REQUEST_EDIT_ITEM.
     */
    private void launchAddEditActivity(int id, int type) {
        Intent intent = new Intent(getActivity(), TimesheetAddEditActivity.class);
        intent.putExtra("primary_key", id);
        intent.putExtra("timesheet-type", type);
        startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
    }

    private void performRequests() {
        getEntries(createCalendarViewRequestHolder());
    }

    @Override
    protected void initUI() {
        // An empty header and an empty footer view are added first, so the timer container becomes
        // the second header.
        listView = ((ListView) getView().findViewById(R.id.list));
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setOnScrollListener(new EndlessScrollListener(){

            @Override
            public void onLoadMore() {
                // Fetches a page only when none is in flight and the last response reported more
                // records; isLoading is cleared by ProjectsRequestListener.
                if (!isLoading && hasMoreItems) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });
        // The timer container must exist before onStart calls loadTimersFromDb, which adds rows to
        // it.
        loadTimers();
        loadControls();

        setStatusBarColor(R.color.orange_darker);
    }

    private void loadControls() {
        mDateControlView = (DateControlView) getView().findViewById(R.id.date_control);

        mDateControlView.setDateChooserListener(this);

        View totalDurationRootView = getView().findViewById(R.id.total_duration);
        mDurationText = (TextView) totalDurationRootView.findViewById(R.id.duration);
        mDurationText.setText(ViewHelper.formatHoursDuration(mTotalDuration));
        ViewCompat.setElevation(totalDurationRootView,
                getResources().getDimensionPixelOffset(R.dimen.z_app_bar));
    }

    /**
     * Compares only year, month and day with the control's current date; for example, picking the
     * same day at another time of day does nothing, while any other day sets the date and reloads
     * with the list cleared first.
     */
    private void updateEventList(Date date) {
        Calendar newFrom = Calendar.getInstance();
        newFrom.setTime(date);
        Calendar prevFrom = Calendar.getInstance();
        prevFrom.setTime(mDateControlView.getDate());
        if (!(newFrom.get(Calendar.YEAR) == prevFrom.get(Calendar.YEAR)
                && newFrom.get(Calendar.MONTH) == prevFrom.get(Calendar.MONTH)
                && newFrom.get(Calendar.DAY_OF_MONTH) == prevFrom.get(Calendar.DAY_OF_MONTH))) {
            mDateControlView.setDate(date);
            refreshData(true);
        }
    }

    /**
     * Asks for active journal entries with no parent entry where mEntityId is member or owner,
     * sorted by start ascending, fetched 100 at a time. The period runs from the first to the
     * second date of DateTimeUtils.getRangeToday for the control's date, both formatted for server
     * transfer.
     */
    public CalendarViewRequestHolder createCalendarViewRequestHolder() {
        CalendarViewRequestHolder requestHolder =
                new CalendarViewRequestHolder(Constants.RESPONSE_SIZE_DEFAULT, ECalendarDataType.Journal.getType());
        requestHolder.setEntryIDParent(0);
        requestHolder.setFetchSize(100);
        requestHolder.setFlags(EFlags.ActiveItems.getValue());
        requestHolder.setSort(ESort.Start.getValue());

        Calendar cal = Calendar.getInstance();
        cal.setTime(mDateControlView.getDate());
        Date[] todayRange = DateTimeUtils.getRangeToday(cal);
        requestHolder.setPeriodFromUtc(
                DateTimeUtils2.formatDateTime(getActivity(), todayRange[0].getTime(), DateTimeUtils2.FORMAT_SERVER_TRANSFER));
        requestHolder.setPeriodToUtc(
                DateTimeUtils2.formatDateTime(getActivity(), todayRange[1].getTime(), DateTimeUtils2.FORMAT_SERVER_TRANSFER));

        requestHolder.setSortAsc(true);
        requestHolder.setEntityIDMemberOrOwner(mEntityId);
        return requestHolder;
    }

    private void loadMoreData() {
        // Paging reuses the last request, whose start index was advanced when the previous page
        // arrived, so the date range and filters stay those of the first page.
        spiceManager.execute(mPagedCalendarViewsRequest,
                mPagedCalendarViewsRequest.getCacheKey(),
                -1L, new ProjectsRequestListener());
    }

    /**
     * Each call builds a new request, replacing mPagedCalendarViewsRequest, and marks loading so
     * scrolling cannot send a page request until the response arrives.
     */
    private void getEntries(CalendarViewRequestHolder request) {
        isLoading = true;
        mPagedCalendarViewsRequest = new CalendarViewsPagedRequest(request, latch);
        mPagedCalendarViewsRequest.setRetrieveParentObject();
        spiceManager.execute(mPagedCalendarViewsRequest,
                mPagedCalendarViewsRequest.getCacheKey(),
                -1L, new ProjectsRequestListener());
    }

    /**
     * Stores every received stage group in mPSGs by ID and counts the latch down on both outcomes,
     * so a waiter is released even when the fetch fails.
     */
    private class PSGRequestListener
            extends BasePendingRequestListener<ProjectStageGroup.List> {

        public PSGRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
            for (ProjectStageGroup stage : projectStageGroups) {
                mPSGs.put(stage.getID(), stage);
            }
            latch.countDown();

        }
    }

    /**
     * Stores every received custom stage in mPriorities by its value and counts the latch down on
     * both outcomes.
     */
    public final class ListCustomStageRequestListener
            extends BasePendingRequestListener<EntryCustomStage.List> {

        public ListCustomStageRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            for (EntryCustomStage stage : entryCustomStages) {
                mPriorities.put(stage.getValue(), stage);
            }
            latch.countDown();
        }
    }

    /**
     * Attaches to each entry its priority object and project stage from the cached maps, either of
     * which may be null, then appends it and refreshes the total shown.
     */
    private void addCards(List<CalendarView> calendarViews) {
        EntryCustomStage projStage;
        ProjectStageGroup psg;

        for (CalendarView entry : calendarViews) {
            mPrefs.getString("pref_url", "");
            EntryCustomStage priority = mPriorities.get(entry.getPriority());

            psg = mPSGs.get(entry.getpSGApplied());

            // Entries whose stage group is not held in mPSGs get no project stage.
            projStage = psg != null ? psg.getStage(entry.getpSGStage()) : null;
            entry.setPriorityObject(priority);
            entry.setProjectStage(projStage);
            // Entries with no duration are still added but add nothing to the total.
            if (entry.getDuration() != null) {
                mTotalDuration += entry.getDuration().getTotalHours();
            }
            mCardArrayAdapter.add(entry);
        }
        mDurationText.setText(ViewHelper.formatHoursDuration(mTotalDuration));
    }

    /**
     * Replaces the content frame with the timesheet's detail view and adds it to the back stack,
     * so Back returns to this list.
     */
    @Override
    public void onTitleClicked(int id) {
        Fragment fragment = ViewTimesheetFragment.newInstance(id, null);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Editing always opens the add/edit screen as type 1, the same type as a manual add.
     */
    @Override
    public void onEditClicked(int id) {
        launchAddEditActivity(id, 1);
    }

    /**
     * Opens a date picker started at the control's date, passed in milliseconds as "initial_date";
     * without a date the picker is not shown.
     */
    @Override
    public void onDateSelected() {
        DatePickerFragment frag = new DatePickerFragment();
        frag.setDatePickerListener(new DatePickerFragment.DatePickerListener() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // Note: monthOfYear is 0 based
                cal.set(year, monthOfYear, dayOfMonth);
                Date date = cal.getTime();
                // updateEventList must run before setDate, because it compares the picked day with
                // the control's current date; setting the date first would make every pick look
                // like the same day and skip the reload.
                updateEventList(date);
                mDateControlView.setDate(date);
                mDateControlView.refreshTimesheet();
            }
        });

        Bundle bundle = new Bundle();
        if (mDateControlView.getDate() != null) {
            bundle.putLong("initial_date",
                    mDateControlView.getDate().getTime());
        }
        frag.setArguments(bundle);
        if (mDateControlView.getDate() != null) {
            frag.show(getFragmentManager(), "datepicker");
        }
    }

    /**
     * Both single-timer callbacks go straight to the bound service.
     */
    @Override
    public void playOrPause() {
        mTimerService.playOrPause(false);
    }

    @Override
    public void stop() {
        mTimerService.stop(false, false);
    }

    /**
     * Handles each page of calendar views, both first loads and later pages.
     */
    private class ProjectsRequestListener
            extends BasePendingRequestListener<PagedCalendarViewResponse> {

        /**
         * Captured when the listener is created, so a page advances the start index of the request
         * it answered even if getEntries has since replaced mPagedCalendarViewsRequest.
         */
        private final CalendarViewsPagedRequest mRequest = mPagedCalendarViewsRequest;

        public ProjectsRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // On failure after a swipe refresh the old cards are cleared too, leaving the list
            // empty.
            isLoading = false;
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }
        }

        @Override
        public void onRequestSuccess(PagedCalendarViewResponse pagedResponse) {
            // Old cards are cleared only now, after a swipe refresh, so they stay visible until
            // new data arrives.
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }

            // The adapter is told the full server count, less items filtered out, so it knows how
            // many rows exist beyond the loaded pages.
            mCardArrayAdapter.setServerListSize(pagedResponse.getRecordCount()
                    - countItemsRemovedThroughFilter);

            if (pagedResponse.getRecordCount() > 0) {
                addCards(pagedResponse.getResults());
            }

            isLoading = false;
            // For example, end index 100 with 250 records means more pages and the start index is
            // advanced; end index 250 with 250 records stops paging.
            hasMoreItems = pagedResponse.getEndIndex() < pagedResponse.getRecordCount();
            if (hasMoreItems) {
                mRequest.incrementStartIndex();
            }
        }
    }
}
