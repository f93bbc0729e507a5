/*
 * Shows one day of events for the current entity as a sectioned, paged card list, with arrows and
 * a date picker to change the day and a right-hand drawer to filter by search word and calendar.
 * Loading starts in performRequests, which asks for calendars and priority stages in parallel. The
 * calendars response rebuilds the filter and then calls getEntries with a holder from
 * createCalendarViewRequestHolder. CalendarDataRequestListener expands each returned event, or
 * each of its recurrence periods, into the days it covers and keeps only the shown day, then hands
 * the result to addCards. The callbacks share state through mDateFrom, the paging flags isLoading
 * and hasMoreItems, countItemsRemovedThroughFilter and mIsRefreshData.
 */
package com.weldenix.activity.controllers.events;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.SectionedPagedAdapter;
import com.weldenix.activity.adapters.inflaters.CardInflater;
import com.weldenix.activity.adapters.inflaters.EventCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.events.edit.EventAddEditActivity;
import com.weldenix.activity.controllers.events.view.ViewEventFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.CalendarsRequest;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.RRulePeriod;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.VeetroCalendar;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.DatePickerFragment;
import com.weldenix.activity.widgets.FiltersView;
import com.weldenix.activity.widgets.GridViewDialogFragment;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * The fragment is also the card listener of its EventCardInflater, so clicks on a card's title,
 * add or edit control come back to onTitleClicked, onAddClicked and onEditClicked.
 */
public class EventsFragment extends BaseModuleListFragment implements CardInflater.OnAddEntryCardListener {

    private static final String TAG = EventsFragment.class.getSimpleName();
    public static final int REQUEST_EDIT = 1;

    private DrawerLayout mDrawerLayout;
    private FiltersView filterView;
    private Toolbar toolbar;
    private TextView mFromText;
    private ImageView mLeftDate;
    private ImageView mChooseDate;
    private ImageView mRightDate;

    /**
     * The day whose events are listed, held at local midnight; it is null until initUI first runs,
     * and it outlives the view, so returning to the fragment shows the same day.
     */
    private Date mDateFrom;

    //for request
    private boolean isLoading = false;
    /**
     * Set from each page's end index and record count, and checked with isLoading before the
     * scroll listener asks for another page.
     */
    private boolean hasMoreItems = false;
    /**
     * Counts results that the response listener drops. It is reset to zero on each refresh or
     * filter apply and grows across the pages of one query, because serverSize subtracts it from
     * the server's total record count.
     */
    private int countItemsRemovedThroughFilter = 0;
    /**
     * Used both as the page size of the request and as the threshold that chooses how serverSize
     * is computed.
     */
    private final int EVENT_REQUEST_SIZE = 1000;

    /**
     * The latest paged request; getEntries replaces it and loadMoreData sends it again for the
     * next page.
     */
    protected CalendarViewsPagedRequest mPagedCalendarViewsRequest;

    /**
     * True while a swipe refresh waits for data, so the next response clears the old cards first
     * and stops the spinner.
     */
    private boolean mIsRefreshData;

    private SectionedPagedAdapter<CalendarView> mCardArrayAdapter;
    private Calendar mPrev;

    /**
     * Priority stages keyed by their value, filled as the priority response arrives; a later stage
     * with the same value replaces an earlier one.
     */
    private SparseArray<EntryCustomStage> mPriorities;

    /**
     * A new latch with a count of two is made on each performRequests call. Each of the two
     * parallel listeners counts it down once on success, and the latest one is handed to every
     * paged request that getEntries creates.
     */
    private CountDownLatch latch;

    private static final String EVENT_PREFERENCE_KEY_CALENDAR = "";
    /**
     * The calendar id chosen in the filter, as a string, when exactly one calendar is chosen;
     * otherwise empty. It goes to and from the default shared preferences and decides which filter
     * row starts checked.
     */
    private String calendarFilterValue = "";


    public EventsFragment() {
    }

    @Override
    protected int getTitleResId() {
        return R.string.events;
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
    protected void refreshDataViewSwipe() {
        // The list is not cleared here, so the old cards stay visible until the data listener sees
        // this flag and clears them just before it adds the new page.
        mIsRefreshData = true;
        refreshData(false);
    }

    @Override
    protected int getNavDrawerPosition() {
        return 2;
    }

    /**
     * A date change passes true so the old day's cards vanish at once; a swipe refresh passes
     * false. Without a network the request is never sent, so the swipe spinner and its flag are
     * reset here, as no listener would reset them.
     */
    private void refreshData(boolean clearListBeforeRefresh) {
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (clearListBeforeRefresh) {
                mCardArrayAdapter.clear();
            }
            mDrawerLayout.closeDrawer(GravityCompat.END);
            // The skipped count belongs to one query, so it starts again before the new requests.
            countItemsRemovedThroughFilter = 0;
            performRequests();
        } else {
            Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
            mSwipeLayout.setRefreshing(false);
            mIsRefreshData = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mPriorities = new SparseArray<EntryCustomStage>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.module_event_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar belongs to the activity; its elevation is removed while this list shows and
        // is restored to the app bar dimension in onStop. Elevation exists only from Lollipop on,
        // hence the version checks.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(getResources().getDimensionPixelOffset(R.dimen.z_app_bar));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter and the first requests are made only once per fragment instance, or again
        // when the base class sets mShouldReload. Returning with Back reuses the kept adapter
        // without new requests, yet the adapter is always set, as the list view may be new.
        if (mCardArrayAdapter == null || mShouldReload) {
            mShouldReload = false;

            EventCardInflater cardInflater = new EventCardInflater(true, false, spiceManager);
            // The events title is put into the module's empty-list message.
            String emptyMessage = String.format(getResources().getString(R.string.main_module_empty), getString(R.string.events));
            mCardArrayAdapter = new SectionedPagedAdapter<CalendarView>(getActivity(), cardInflater, emptyMessage);

            cardInflater.setCardListener(this);
            performRequests();
        }
        listView.setAdapter(mCardArrayAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_list_add_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;

        switch (item.getItemId()) {
            case R.id.add:
                // An id of 0 opens the editor for a new event; onEditClicked passes the event's
                // own id instead.
                launchAddEditActivity(0);
                break;
            case R.id.filter:
                // The filter item toggles the drawer on the end side, where the filter view sits.
                boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.END);
                if (drawerOpen) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.END);
                }
                break;
            default:
                wasHandled = super.onOptionsItemSelected(item);
                break;
        }

        return wasHandled;
    }

    private void launchAddEditActivity(int id) {
        Intent intent = new Intent(getActivity(), EventAddEditActivity.class);
        intent.putExtra("primary_key", id);
        startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
    }

    private void performRequests() {
        // Both requests run at once and may be answered from the request cache. Events are fetched
        // only from the calendars success callback, so the list waits for the calendars; the
        // priority list does not gate it.
        latch = new CountDownLatch(2);

        CalendarsRequest calendarRequest = new CalendarsRequest(mEntityId);
        spiceManager.execute(calendarRequest, calendarRequest.getCacheKey(), calendarRequest.getCacheDuration(), new CalendarsRequestListener());

        EntryCustomStageRequest request = new EntryCustomStageRequest("Priority");
        spiceManager.execute(request, request.getCacheKey(), request.getCacheDuration(), new PriorityListRequestListener());
    }

    @Override
    protected void initUI() {

        mDrawerLayout = (DrawerLayout) getView().findViewById(R.id.right_drawer_layout);
        listView = (ListView) getView().findViewById(R.id.list);

        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));

        // isLoading is set before loadMoreData so further scroll callbacks cannot start a second
        // request for the same page; the data listener clears it on success and on failure.
        listView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onLoadMore() {
                // check loading has finished
                if (!isLoading && hasMoreItems) {
                    isLoading = true;
                    loadMoreData();
                }
            }

        });
        filterView = (FiltersView) getView().findViewById(R.id.filter_view);
        filterView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {

            @Override
            public void onApplyClicked(String searchWord, HashMap<String, String> filterValues) {
                // Applying a filter starts a fresh first page from a new holder, so the search
                // word and filter values are read again; the date window stays on the current day.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    mCardArrayAdapter.clear();
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                    countItemsRemovedThroughFilter = 0;

                    getEntries(createCalendarViewRequestHolder());
                } else {
                    Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
                }
            }

        });

        mFromText = (TextView) getView().findViewById(R.id.date_text);
        mLeftDate = (ImageView) getView().findViewById(R.id.left_arrow);
        mLeftDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps one day back from the shown day; for example a shown Tuesday at midnight
                // becomes Monday at midnight, and updateEventList reloads only because the day
                // really changed.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mDateFrom);
                calendar.add(Calendar.DAY_OF_MONTH, -1);

                updateEventList(calendar.getTime());
            }
        });

        mChooseDate = (ImageView) getView().findViewById(R.id.calendar);
        mChooseDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerFragment frag = new DatePickerFragment();
                frag.setDatePickerListener(new DatePickerFragment.DatePickerListener() {

                    @Override
                    public void onDateSet(int year, int month, int day) {
                        Calendar calendar = Calendar.getInstance();
                        // set keeps the current time of day and takes a zero-based month;
                        // updateEventList moves the time to midnight.
                        calendar.set(year, month, day);
                        updateEventList(calendar.getTime());
                    }

                });

                Bundle bundle = new Bundle();
                // The picker opens on the shown day when one is known.
                if (mDateFrom != null) {
                    bundle.putLong("initial_date", mDateFrom.getTime());
                }
                frag.setArguments(bundle);

                if (mDateFrom != null) {
                    frag.show(getFragmentManager(), "datepicker");
                }
            }
        });

        mRightDate = (ImageView) getView().findViewById(R.id.right_arrow);
        mRightDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mDateFrom);
                calendar.add(Calendar.DAY_OF_MONTH, 1);

                updateEventList(calendar.getTime());
            }
        });

        // The first view shows today, a view rebuilt after Back shows the kept day, and in both
        // cases the time is dropped to midnight so comparisons work on whole days.
        Calendar calendar = Calendar.getInstance();
        // A view made again (after Back) keeps the day of the list that the fragment kept.
        if (mDateFrom != null) calendar.setTime(mDateFrom);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);

        mDateFrom = calendar.getTime();
        mFromText.setText(DateTimeUtils2.formatDateTime(getActivity(), mDateFrom.getTime(), DateTimeUtils2.FORMAT_DATE_WEEKDAY));

        setStatusBarColor(R.color.yellow_darker);
    }

    /**
     * Moves the calendar to local midnight of its own day.
     */
    private void clearCalendarTime(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Reloads only when the year, month or day differs from the shown day, so picking the day
     * already shown makes no request and keeps the list.
     */
    private void updateEventList(Date date) {
        Calendar newFrom = Calendar.getInstance();
        newFrom.setTime(date);
        clearCalendarTime(newFrom);
        Date time = newFrom.getTime();

        Calendar prevFrom = Calendar.getInstance();
        prevFrom.setTime(mDateFrom);

        if (newFrom.get(Calendar.YEAR) != prevFrom.get(Calendar.YEAR) ||
            newFrom.get(Calendar.MONTH) != prevFrom.get(Calendar.MONTH) ||
            newFrom.get(Calendar.DAY_OF_MONTH) != prevFrom.get(Calendar.DAY_OF_MONTH)) {

            mDateFrom = time;

            mFromText.setText(DateTimeUtils2.formatDateTime(getActivity(), mDateFrom.getTime(), DateTimeUtils2.FORMAT_DATE_WEEKDAY));

            refreshData(true);
        }
    }

    /**
     * Builds the query for the first page: up to the page size of event entries where the entity
     * is member or owner, with parent 0, the drawer's search word and filters, sorted by start
     * ascending. The window runs from a day before to a day after the shown day; for a shown 10th
     * it is the 9th at 00:00 to the 11th at 00:00, after the -1 and +2 day steps. The response
     * listener then keeps only the shown day itself.
     */
    public CalendarViewRequestHolder createCalendarViewRequestHolder() {
        CalendarViewRequestHolder requestHolder = new CalendarViewRequestHolder(EVENT_REQUEST_SIZE,
            ECalendarDataType.Event.getType());

        requestHolder.setEntryIDParent(0);
        requestHolder.setEntityIDMemberOrOwner(mEntityId);
        requestHolder.setSearchKeywords(filterView.getSearchWord());
        requestHolder.setSort(ESort.Start.getValue());
        requestHolder.setSortAsc(true);


        Calendar calendar = Calendar.getInstance();

        calendar.setTime(mDateFrom);
        DateTimeUtils.setToStartOfDay(calendar);

        calendar.add(Calendar.DAY_OF_MONTH, -1);
        requestHolder.setPeriodFromUtc(calendar);

        calendar.add(Calendar.DAY_OF_MONTH, 2);
        requestHolder.setPeriodToUtc(calendar);

        HashMap<String, String> filterValues = filterView.getFilterValues();

        // This call also writes the calendar choice to preferences.
        setFilterValues(requestHolder, filterValues);

        return requestHolder;
    }

    /**
     * Restores the calendar choice saved by writePreferences, or an empty string when nothing is
     * stored.
     */
    private void readPreferences() {
        calendarFilterValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(EVENT_PREFERENCE_KEY_CALENDAR, "");
    }

    private void writePreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(EVENT_PREFERENCE_KEY_CALENDAR, calendarFilterValue);
        // apply stores the value without waiting for the write to finish.
        editor.apply();
    }

    /**
     * Only the calendar key is used, and its value is a space-separated list of ids. For example
     * "12 15 " is trimmed and split to 12 and 15, both sent, and the saved choice stays empty.
     * "12" sends 12 and is remembered. An empty value sends an empty id list and clears the saved
     * choice. The choice is written to preferences after the loop, even when no calendar key was
     * present.
     */
    private void setFilterValues(CalendarViewRequestHolder requestHolder, HashMap<String, String> filterValues) {
        Set<String> keys = filterValues.keySet();
        String valueString[];
        for (String key : keys) {
            String value = filterValues.get(key);

            ArrayList<Integer> calendarIDs = new ArrayList<Integer>();
            if (key.equals("calendar")) {

                valueString = value.trim().split(" ");
                calendarFilterValue = "";
                if (valueString.length > 1) {

                    for (int i = 0; i < valueString.length; i++) {
                        calendarIDs.add(Integer.parseInt(valueString[i]));
                    }

                } else if (valueString.length == 1 && !valueString[0].isEmpty()) {

                    calendarIDs.add(Integer.parseInt(valueString[0]));
                    calendarFilterValue = valueString[0];
                }

                requestHolder.setCalendarIDs(calendarIDs);
            }
        }
        writePreferences();
    }

    /**
     * Builds the table of the calendar filter group. Row 0 holds the group's key and title, row 1
     * is the all-calendars option whose value joins every id with trailing spaces, and each later
     * row is one calendar. For calendars 12 Work and 15 Home, the rows are calendar and CALENDAR,
     * "12 15 " and the all label, "12" and WORK, "15" and HOME; a saved choice of "15" selects row
     * 3, and with no match row 1 stays checked. The all-option value splits to several ids in
     * setFilterValues, so it is never remembered as a single choice. Every calendars response
     * rebuilds the group, and a null list leaves no filter.
     */
    public void initFilterContent(List<VeetroCalendar> calendarList) {
        filterView.removeAllFilters();
        readPreferences();

        if (calendarList != null) {

            String[][] calendars = new String[calendarList.size() + 2][2];

            int selectIndex = 1;
            calendars[0][0] = "calendar";
            calendars[0][1] = "CALENDAR";
            calendars[1][0] = "";

            for (int i = 0; i < calendarList.size(); i++) {
                int position = i + 2;
                calendars[position][0] = String.valueOf(calendarList.get(i).getCalendarID());
                calendars[position][1] = calendarList.get(i).getName().toUpperCase();
                calendars[1][0] = calendars[1][0] + calendarList.get(i).getCalendarID() + " ";

                if (calendarFilterValue.equals(String.valueOf(calendarList.get(i).getCalendarID()))) {
                    selectIndex = position;
                }
            }
            calendars[1][1] = "ALL EVENT CALENDARS";
            filterView.addGroupCustomDefaultChecked(calendars, selectIndex);
        }
    }

    private void loadMoreData() {
        // The last request object is reused with the start index the last page moved on, so later
        // pages keep the filters and date window of the most recent getEntries.
        spiceManager.execute(mPagedCalendarViewsRequest, new CalendarDataRequestListener());
    }

    /**
     * A new paged request replaces the previous one, so later pages follow the latest filters and
     * date; isLoading is set so scrolling does not also ask for a page.
     */
    private void getEntries(CalendarViewRequestHolder request) {
        isLoading = true;
        mPagedCalendarViewsRequest = new CalendarViewsPagedRequest(request, latch);
        spiceManager.execute(mPagedCalendarViewsRequest, new CalendarDataRequestListener());
    }

    /**
     * The TreeMap keeps its days in ascending order. For each day the formatted date goes in as a
     * section header and the day's events follow it in the order the response listener added them.
     */
    private void addCards(Map<Date, List<CalendarView>> entryToDateMap) {

        Date date;
        Set<Date> keys = entryToDateMap.keySet();
        List<CalendarView> entries;

        for (Date key : keys) {
            date = key;
            mCardArrayAdapter.add(DateTimeUtils2.formatDateTime(getActivity(), date.getTime(), DateTimeUtils2.FORMAT_DATE_WEEKDAY));
            entries = entryToDateMap.get(date);
            for (CalendarView entry : entries) {
                mCardArrayAdapter.add(entry);
            }
        }
    }

    @Override
    public void onTitleClicked(int id) {

        // The event view replaces this fragment in the content frame and goes on the back stack,
        // so Back comes here again and onStart reuses the kept adapter.
        Fragment fragment = ViewEventFragment.newInstance(id, null);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onAddClicked(int id, EntrySearchResponse entry, LeadResponse leadResponse,Entity entity) {
        // Any dialog already shown under the same tag is removed in the same transaction that
        // shows the new one, so only one grid dialog exists; the back stack entry lets Back close
        // it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        GridViewDialogFragment.newInstance(entry).show(ft, "dialog");
    }

    @Override
    public void onEditClicked(int id) {
        launchAddEditActivity(id);
    }

    /**
     * Replaces any open error dialog with one for this failure, then cancels all pending requests
     * of the manager, including the other request of the parallel pair.
     */
    private void handleRequestFailure(NetworkError networkError) {
        if (mErrorDialogFragment != null) {
            mErrorDialogFragment.dismiss();
        }

        DialogUtil.showNetworkErrorDialog(networkError, getActivity());

        spiceManager.cancelAllRequests();
    }

    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {

        public PriorityListRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
            for (EntryCustomStage entryCustomStage : entryCustomStages) {
                mPriorities.put(entryCustomStage.getValue(), entryCustomStage);
            }
            // Counted down only on success; a failure goes to handleRequestFailure instead.
            latch.countDown();
        }
    }

    private class CalendarsRequestListener extends BasePendingRequestListener<VeetroCalendar.List> {

        public CalendarsRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
            // No events request follows, so a pending swipe refresh ends here.
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mIsRefreshData = false;
            }
        }

        @Override
        public void onRequestSuccess(VeetroCalendar.List results) {
            // The filter is rebuilt before the events query so that
            // createCalendarViewRequestHolder reads the new filter view.
            initFilterContent(results);
            latch.countDown();

            getEntries(createCalendarViewRequestHolder());
        }
    }

    private class CalendarDataRequestListener extends BasePendingRequestListener<PagedCalendarViewResponse> {

        public CalendarDataRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
            // Clearing isLoading lets a later scroll try the page again, since the start index did
            // not move.
            isLoading = false;

            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }
        }

        @Override
        public void onRequestSuccess(PagedCalendarViewResponse results) {

            // On a swipe refresh the old cards are removed only now, when new data is ready to
            // take their place.
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }
            // The shown day spans from 00:00:00 to 23:59:59; for the 10th, dateTo is the 10th at
            // 23:59:59 after adding a day and taking off a second.
            Calendar cal = Calendar.getInstance();
            cal.setTime(mDateFrom);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date dateFrom = cal.getTime();

            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.SECOND, -1);
            Date dateTo = cal.getTime();

            int listSize = 0;

            Date date;

            Map<Date, List<CalendarView>> eventMap = new TreeMap<Date, List<CalendarView>>();
            if (results.getRecordCount() > 0) {
                for (CalendarView entry : results.getResults()) {

                    Date startDate;
                    Date endDate;

                    // All-day times go through the AsIs parser and other times through the other
                    // parser, and the same split is repeated for recurrence periods below.
                    if (entry.isAllDay()) {

                        startDate = DateTimeUtils2.serverToDateAsIs(entry.getStartUtcString());
                        endDate = DateTimeUtils2.serverToDateAsIs(entry.getEndUtcString());
                    } else {

                        startDate = DateTimeUtils2.serverToDate(entry.getStartUtcString());
                        endDate = DateTimeUtils2.serverToDate(entry.getEndUtcString());
                    }

                    // A single event is kept when both of its dates parse and it starts inside the
                    // day, ends inside it, or begins before the day and ends after it.
                    if ((startDate != null) && (endDate != null) && TextUtils.isEmpty(entry.getrRule()) &&
                        (DateTimeUtils.isWithinRange(dateFrom, dateTo, startDate) || DateTimeUtils.isWithinRange(dateFrom, dateTo, endDate) ||
                        startDate.before(dateFrom) && endDate.after(dateTo))) {

                        // The event's start and end are moved to midnight of their own days so the
                        // loop can walk whole days.
                        Calendar startCal = Calendar.getInstance();
                        startCal.setTime(startDate);

                        startCal.set(Calendar.HOUR_OF_DAY, 0);
                        startCal.set(Calendar.MINUTE, 0);
                        startCal.set(Calendar.SECOND, 0);

                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(endDate);
                        endCal.set(Calendar.HOUR_OF_DAY, 0);
                        endCal.set(Calendar.MINUTE, 0);
                        endCal.set(Calendar.SECOND, 0);

                        // An all-day end is taken as exclusive: an event ending on the 11th at
                        // 00:00 gets an end of the 10th at 23:59:59 and covers only the 10th. A
                        // timed end day is included: 22:00 on the 10th to 01:00 on the 11th gives
                        // an end of the 11th at 23:59:59, so the loop visits the 10th and the
                        // 11th.
                        if (entry.isAllDay()) {
                            endCal.add(Calendar.SECOND, -1);
                        } else {
                            endCal.add(Calendar.DAY_OF_MONTH, 1);       // increase to make cycle from start date
                            endCal.add(Calendar.SECOND, -1);
                        }

                        // Walks one day at a time; only the shown day passes the range check, and
                        // listSize counts each placement of an event on that day.
                        while (!startCal.after(endCal)) {
                            date = startCal.getTime();
                            if (DateTimeUtils.isWithinRange(dateFrom, dateTo, date)) {

                                if (eventMap.get(date) == null) {
                                    List<CalendarView> dayEntryList = new ArrayList<CalendarView>();
                                    dayEntryList.add(entry);
                                    eventMap.put(date, dayEntryList);
                                    listSize++;

                                } else {
                                    List<CalendarView> dayEntryList = eventMap.get(date);
                                    dayEntryList.add(entry);
                                    eventMap.put(date, dayEntryList);
                                    listSize++;
                                }

                            }
                            startCal.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    } else if (!TextUtils.isEmpty(entry.getrRule()) && entry.getRecurringRulePeriods() != null) {
                        List<RRulePeriod> rules = entry.getRecurringRulePeriods();

                        for (RRulePeriod rulePeriod : rules) {

                            Date recurringStart;
                            Date recurringEnd;

                            if (entry.isAllDay()) {

                                recurringStart = DateTimeUtils2.serverToDateAsIs(rulePeriod.getStartUtcString());
                                recurringEnd = DateTimeUtils2.serverToDateAsIs(rulePeriod.getEndUtcString());

                            } else {

                                recurringStart = DateTimeUtils2.serverToDate(rulePeriod.getStartUtcString());
                                recurringEnd = DateTimeUtils2.serverToDate(rulePeriod.getEndUtcString());
                            }

                            if ((recurringStart != null) && (recurringEnd != null)) {

                                // The period's end is moved to 23:59:59 of its day before the
                                // range test.
                                Calendar recurringEndCal = Calendar.getInstance();
                                recurringEndCal.setTime(recurringEnd);
                                recurringEndCal.set(Calendar.HOUR_OF_DAY, 0);
                                recurringEndCal.set(Calendar.MINUTE, 0);
                                recurringEndCal.set(Calendar.SECOND, 0);
                                recurringEndCal.add(Calendar.DAY_OF_MONTH, 1);
                                recurringEndCal.add(Calendar.SECOND, -1);
                                recurringEnd = recurringEndCal.getTime();

                                // A period is kept when it starts or ends inside the day, or
                                // starts before the day and ends after the day's start.
                                if ((DateTimeUtils.isWithinRange(dateFrom, dateTo, recurringStart) ||
                                    DateTimeUtils.isWithinRange(dateFrom, dateTo, recurringEnd)) ||
                                    recurringStart.before(dateFrom) && recurringEnd.after(dateFrom)) {
                                    Calendar startCal = Calendar.getInstance();
                                    startCal.setTime(recurringStart);
                                    startCal.set(Calendar.HOUR_OF_DAY, 0);
                                    startCal.set(Calendar.MINUTE, 0);
                                    startCal.set(Calendar.SECOND, 0);

                                    Calendar endCal = Calendar.getInstance();
                                    endCal.setTime(recurringEnd);
                                    endCal.set(Calendar.HOUR_OF_DAY, 0);
                                    endCal.set(Calendar.MINUTE, 0);
                                    endCal.set(Calendar.SECOND, 0);

                                    // For an all-day period the end is first set back to midnight
                                    // of its day. If it starts and ends on the same day, one
                                    // second is added, so the loop visits that day once. Otherwise
                                    // one second is taken off, so the end day is left out: a
                                    // period from the 10th to the 11th covers only the 10th.
                                    if (entry.isAllDay()) {

                                        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
                                            startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH) &&
                                            startCal.get(Calendar.DAY_OF_MONTH) == endCal.get(Calendar.DAY_OF_MONTH)) {
                                            endCal.add(Calendar.SECOND, 1);
                                        } else {
                                            endCal.add(Calendar.SECOND, -1);
                                        }

                                    } else {
                                        endCal.add(Calendar.DAY_OF_MONTH, 1);       // increase to make cycle from start date
                                        endCal.add(Calendar.SECOND, -1);
                                    }

                                    while (!startCal.after(endCal)) {
                                        date = startCal.getTime();

                                        if (DateTimeUtils.isWithinRange(dateFrom, dateTo, date)) {

                                            if (eventMap.get(date) == null) {
                                                List<CalendarView> dayEntryList = new ArrayList<CalendarView>();
                                                dayEntryList.add(entry);
                                                eventMap.put(date, dayEntryList);
                                                listSize++;

                                            } else {
                                                List<CalendarView> dayEntryList = eventMap.get(date);
                                                dayEntryList.add(entry);
                                                eventMap.put(date, dayEntryList);
                                                listSize++;
                                            }

                                        }
                                        startCal.add(Calendar.DAY_OF_MONTH, 1);
                                    }

                                }
                            }
                        }

                    } else {
                        // Counts an entry with unparsable dates, an entry outside the day, or a
                        // recurring one without periods.
                        countItemsRemovedThroughFilter++;
                    }
                }
            }

            // When the whole result fits in one page, the size is the number of placements made
            // here. Otherwise it is the server's record count less the entries skipped so far; for
            // example, 1500 records with 40 skipped give 1460.
            int serverSize = 0;

            if (results.getRecordCount() <= EVENT_REQUEST_SIZE) {
                serverSize = listSize;
            } else {
                serverSize = results.getRecordCount() - countItemsRemovedThroughFilter;
            }

            // The size is set before the cards are added.
            mCardArrayAdapter.setServerListSize(serverSize);
            addCards(eventMap);
            isLoading = false;
            // For example an end index of 1000 against 1500 records means more items, and the
            // start index is advanced so that loadMoreData asks for the next page.
            hasMoreItems = results.getEndIndex() < results.getRecordCount();
            // The start index moves on only once a page has arrived, so a failed page is asked for
            // again.
            if (hasMoreItems) {
                mPagedCalendarViewsRequest.incrementStartIndex();
            }
        }
    }

}
