/*
 * Shows leads as a paged card list with a right-side filter drawer, loading lookup data first and
 * the leads after it. performRequests sends two lookups, sales-process groups and priorities. Both
 * listeners count down one shared latch of two, whether they succeed or fail. The priority success
 * handler builds the filter groups from the priorities and then sends a fresh leads request. Each
 * page's listener fills the adapter, matching every lead's sales process, stage and priority
 * against the two lookup maps, and moves the saved request on so scrolling can fetch the next
 * page. Applied filter choices are kept in the LeadFilters singleton and in default shared
 * preferences, and the drawer falls back to them when it closes.
 */
package com.weldenix.activity.controllers.leads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PagedAdapter;
import com.weldenix.activity.adapters.inflaters.LeadCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.leads.edit.LeadAddEditActivity;
import com.weldenix.activity.controllers.leads.view.ViewLeadFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.LeadStageGroupRequest;
import com.weldenix.activity.models.ELeadStatus;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.network.PagedLeadResponse;
import com.weldenix.activity.network.holders.PagedLeadsRequestHolder;
import com.weldenix.activity.network.requests.LeadsPagedRequest;
import com.weldenix.activity.presentation.models.filterstate.LeadFilters;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.FiltersView;
import com.weldenix.activity.widgets.GridViewDialogFragment;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Receives the title, add and edit taps from lead cards through LeadCardInflater.CardListener.
 */
public class LeadsFragment extends BaseModuleListFragment implements LeadCardInflater.CardListener {

    private final static String TAG = LeadsFragment.class.getSimpleName();

    private FiltersView mFilterView;
    private DrawerLayout mDrawerLayout;
    /**
     * Created with a count of two in performRequests and counted down once by each lookup
     * listener, on success or failure; each new LeadsPagedRequest is given the latch current at
     * that moment.
     */
    private CountDownLatch latch;
    /**
     * Sales-process groups keyed by their ID; addCards uses them to attach a group and a stage to
     * each lead.
     */
    private SparseArray<LeadStageGroup> mSalesProcesses;
    /**
     * Priorities keyed by their numeric value, so a key equals the option key written by
     * initFilterContent and the value leads are matched on; SparseArray keeps keys in ascending
     * order, which sets the order of the priority options.
     */
    private SparseArray<EntryCustomStage> mPriorities;
    private PagedAdapter<LeadResponse> mCardArrayAdapter;
    /**
     * The request from the latest getLeads call; loadMoreData sends this same object again after
     * its start index has been advanced.
     */
    protected LeadsPagedRequest mPagedLeadsRequest;
    /**
     * Set once priorities have arrived; it gates the filter menu item and the rebuilding of filter
     * groups in onStart.
     */
    private boolean isFilterValuesLoaded;
    /**
     * True while a swipe refresh is running; the listeners then stop the spinner, and the leads
     * listener clears the old cards just before adding the new page.
     */
    private boolean mIsRefreshData;
    /**
     * isLoading and hasMoreItems together guard onLoadMore, so a page is asked for only when no
     * leads request is in flight and the last response reported records past its end index.
     */
    private boolean isLoading = false;
    private boolean hasMoreItems = false;

    @Override
    protected int getTitleResId() {
        return R.string.leads;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_leads;
    }

    @Override
    protected int getColorResId() {
        return R.color.green_primary;
    }

    @Override
    protected int getNavDrawerPosition() {
        return 6;
    }

    @Override
    protected void refreshDataViewSwipe() {
        // The list is not cleared first, so old cards stay visible until the first new page
        // replaces them; the flag is set after refreshData has sent its requests, and with no
        // network no request goes out, so the spinner is stopped here.
        refreshData(false);
        mIsRefreshData = NetworkUtils.isNetworkAvailable(getActivity());
        if (!mIsRefreshData) {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Commits the drawer's current values as the applied filters and saves them even when offline,
     * then reloads the lookups and leads; the Apply button clears the list up front, while a swipe
     * passes false and relies on the leads listener to clear on arrival.
     */
    private void refreshData(boolean clearListBeforeRefresh) {
        HashMap<String, String> filters = mFilterView.getFilterValues();
        LeadFilters.getInstance().setValues(filters);
        writePreferences();

        // do refresh flow
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            if (clearListBeforeRefresh) {
                mCardArrayAdapter.clear();
            }
            mDrawerLayout.closeDrawer(Gravity.END);
            performRequests();
        } else {
            Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The lookup maps are created once per fragment instance, so they outlive view recreation,
        // and each performRequests round adds to them.
        mSalesProcesses = new SparseArray<>();
        mPriorities = new SparseArray<>();
        isFilterValuesLoaded = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If priorities arrived before this view was made, the new FiltersView is empty and is
        // rebuilt from the maps already held, without waiting for another request.
        if (isFilterValuesLoaded) {
            if (mFilterView.getFilterCount() == 0) {
                initFilterContent();
                mFilterView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {
                    @Override
                    public void onApplyClicked(String search, HashMap<String, String> filterValues) {
                        refreshData(true);
                    }
                });
            }
            getActivity().invalidateOptionsMenu();
        }
        // An existing adapter is reattached as it is and keeps its loaded cards; a new adapter,
        // and a full round of requests, happens only on first start or when a reload was asked
        // for.
        if (mCardArrayAdapter == null || mShouldReload) {
            mShouldReload = false;
            LeadCardInflater inflater = new LeadCardInflater(true, false, spiceManager);
            String emptyMessage = String.format(getResources().getString(R.string.main_module_empty), getString(R.string.leads));
            mCardArrayAdapter = new PagedAdapter<>(getActivity(), inflater, emptyMessage);
            inflater.setCardListener(this);
            inflater.setAttachmentClickListener(this);
            performRequests();
        }
        listView.setAdapter(mCardArrayAdapter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.filter);
        // Hidden until the priority lookup succeeds, because the priority filter group can't be
        // built before that.
        item.setVisible(isFilterValuesLoaded);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_list_add_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.add:
                launchAddEditActivity(0);
                break;
            case R.id.filter:
                // The filter item toggles the end drawer open or closed.
                boolean isFilterShown = mDrawerLayout.isDrawerOpen(Gravity.END);
                if (isFilterShown) mDrawerLayout.closeDrawer(Gravity.END);
                else mDrawerLayout.openDrawer(Gravity.END);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);

        }
        return consumed;
    }

    /**
     * The add menu passes 0 and card edits pass the lead's id, sent as the primary_key extra.
     */
    private void launchAddEditActivity(int id) {
        Intent addEditLeadActivity = new Intent(getActivity(), LeadAddEditActivity.class);
        addEditLeadActivity.putExtra("primary_key", id);

        startActivityForResult(addEditLeadActivity, Constants.REQUEST_EDIT_ITEM);
    }

    private void performRequests() {
        // The latch is replaced on every call, so the new round starts at two; both lookups are
        // sent each time with their request's cache key and duration.
        latch = new CountDownLatch(2);

        LeadStageGroupRequest salesProcessListRequest = new LeadStageGroupRequest();
        spiceManager.execute(salesProcessListRequest, salesProcessListRequest.getCacheKey(),
                salesProcessListRequest.getCacheDuration(), new LeadStageGroupRequestListener());

        EntryCustomStageRequest entryCustomStageRequest = new EntryCustomStageRequest("Priority");
        spiceManager.execute(entryCustomStageRequest, entryCustomStageRequest.getCacheKey(),
                entryCustomStageRequest.getCacheDuration(), new PriorityListRequestListener());
    }

    @Override
    protected void initUI() {
        setStatusBarColor(R.color.green_darker);

        // Find views
        mDrawerLayout = (DrawerLayout) this.getView().findViewById(R.id.right_drawer_layout);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // When the drawer closes, its controls are reset to the applied indices in
                // LeadFilters, so choices made without pressing Apply are dropped.
                if (mFilterView != null) {
                    mFilterView.setValue("period", LeadFilters.getInstance().getPeriodIndex());
                    mFilterView.setValue("status", LeadFilters.getInstance().getStatusIndex());
                    mFilterView.setValue("priority", LeadFilters.getInstance().getPriorityIndex());
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        listView = (ListView) this.getView().findViewById(R.id.list);
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                // isLoading is set before the request goes out, so further scroll events during it
                // are ignored.
                if (!isLoading && hasMoreItems) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });
        mFilterView = (FiltersView) this.getView().findViewById(R.id.filter_view);
    }

    /**
     * Builds the query for a first page: leads owned by mEntityId, unassigned excluded, all three
     * statuses, the drawer's search word, newest first by DateCreated; the drawer filters are
     * applied last so they override the default status list.
     */
    public PagedLeadsRequestHolder createRequestHolder() {
        int[] mStatus = { ELeadStatus.Active.value(), ELeadStatus.Win.value(), ELeadStatus.Lose.value() };
        int[] mOwners = { mEntityId };

        PagedLeadsRequestHolder params = new PagedLeadsRequestHolder(mStatus, 15);
        params.setOwner(mOwners);
        params.setIncludeUnassigned(false);
        params.setKeywords(this.mFilterView.getSearchWord());
        params.setSortColumn("DateCreated");
        params.setAscending(false);

        // add filters
        setFilterValues(params, this.mFilterView.getFilterValues());
        return params;
    }

    /**
     * Maps each filter to request fields; keys other than period, status and priority are ignored,
     * and an unknown period value leaves the period as it was. Example: status-won gives status
     * [Win.value()], priority-all with priorities 10 and 20 loaded gives [10, 20], and "20" gives
     * [20].
     */
    private void setFilterValues(PagedLeadsRequestHolder request, HashMap<String, String> filters) {
        for (String key : filters.keySet()) {
            String value = filters.get(key);
            if (key.equals("period")) {
                if (value.equals("period-any")) {
                    request.setPeriod(DateTimeUtils.Period.Any);
                } else if (value.equals("period-week")) {
                    request.setPeriod(DateTimeUtils.Period.PastWeek);
                } else if (value.equals("period-month")) {
                    request.setPeriod(DateTimeUtils.Period.PastMonth);
                } else if (value.equals("period-year")) {
                    request.setPeriod(DateTimeUtils.Period.PastYear);
                }
            } else if (key.equals("status")) {
                int[] status;
                if (value.equals("status-all")) {
                    status = new int[]{ELeadStatus.Active.value(), ELeadStatus.Win.value(), ELeadStatus.Lose.value()};
                } else {
                    status = new int[1];
                    if (value.equals("status-active")) {
                        status[0] = ELeadStatus.Active.value();
                    } else if (value.equals("status-won")) {
                        status[0] = ELeadStatus.Win.value();
                    } else if (value.equals("status-lost")) {
                        status[0] = ELeadStatus.Lose.value();
                    }
                }
                request.setStatus(status);
            } else if (key.equals("priority")) {
                int[] priorities;
                if (value.equalsIgnoreCase("priority-all")) {
                    // With no priorities loaded, the all option yields an empty array.
                    priorities = new int[mPriorities.size()];
                    for (int i = 0; i < mPriorities.size(); i++) {
                        int priorityKey = mPriorities.keyAt(i);
                        priorities[i] = priorityKey;
                    }
                } else {
                    priorities = new int[1];
                    // Any other priority value must be a decimal priority value as written by
                    // initFilterContent, or parseInt throws NumberFormatException.
                    int priorityId = Integer.parseInt(value);
                    priorities[0] = priorityId;
                }
                request.setPriorities(priorities);
            }
        }
    }

    /**
     * Period and status are stored as option indices but priority as its value, because priority
     * option positions depend on which priorities the server returns.
     */
    private void writePreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("leads_filter_period", LeadFilters.getInstance().getPeriodIndex());
        editor.putInt("leads_filter_status", LeadFilters.getInstance().getStatusIndex());
        editor.putInt("leads_filter_priority", LeadFilters.getInstance().getPriorityValue());
        editor.apply();
    }

    /**
     * Rebuilds the three filter groups; each array's first row is the group key and title, and the
     * following rows are option keys and labels, the keys setFilterValues reads back.
     */
    private void initFilterContent() {
        mFilterView.removeAllFilters();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int periodValueFromSharedPrefs = preferences.getInt("leads_filter_period", LeadFilters.getInstance().getPeriodIndex());
        int statusValueFromSharedPrefs = preferences.getInt("leads_filter_status", LeadFilters.getInstance().getStatusIndex());
        // -1 when nothing was saved, which matches no priority and leaves the selection on ALL.
        int priorityValueFromSharedPrefs = preferences.getInt("leads_filter_priority", -1);

        LeadFilters.getInstance().setPeriodIndex(periodValueFromSharedPrefs);
        LeadFilters.getInstance().setStatusIndex(statusValueFromSharedPrefs);

        String[][] periodOptions = {{"period", "PERIOD"}, {"period-any", "ANY TIME"},
                                    {"period-week", "PAST WEEK"}, {"period-month", "PAST MONTH"},
                                    {"period-year", "PAST YEAR"}};
        mFilterView.addGroupCustomDefaultChecked(periodOptions, LeadFilters.getInstance().getPeriodIndex());

        String[][] statusOptions = {{"status", "STATUS"}, {"status-all", "ALL"},
                                    {"status-active", "ACTIVE"}, {"status-won", "WON"},
                                    {"status-lost", "LOST"}};
        mFilterView.addGroupCustomDefaultChecked(statusOptions, LeadFilters.getInstance().getStatusIndex());

        // Row 0 is the header and row 1 is ALL, so the priority at map position i sits at row i +
        // 2. Example: priorities 10 and 20 give rows header, ALL, "10", "20"; a saved value of 20
        // selects row 3, and a value the server no longer returns keeps row 1.
        String[][] priorityOptions = new String[mPriorities.size() + 2][2];
        priorityOptions[0][0] = "priority";
        priorityOptions[0][1] = "PRIORITY";
        // Emptied before re-adding so value-to-row entries from an earlier set of priorities are
        // not kept.
        LeadFilters.getInstance().clearPriorityToIndexMap();
        int indexToBeSelected = 1;
        priorityOptions[1][0] = "priority-all";
        for (int i = 0; i < mPriorities.size(); i++) {
            int key = mPriorities.keyAt(i);
            int index = i + 2;
            int value = mPriorities.get(key).getValue();
            priorityOptions[index][0] = String.valueOf(value);
            priorityOptions[index][1] = mPriorities.get(key).getLabel().toUpperCase();
            LeadFilters.getInstance().addPriorityToIndex(value, index);
            if (value == priorityValueFromSharedPrefs)
                indexToBeSelected = index;
        }
        priorityOptions[1][1] = "ALL";
        LeadFilters.getInstance().setPriorityIndex(indexToBeSelected);
        mFilterView.addGroupCustomDefaultChecked(priorityOptions, LeadFilters.getInstance().getPriorityIndex());
    }

    private void loadMoreData() {
        // This reuses the last request, so later pages keep the filters and search of the first
        // page. hasMoreItems only becomes true after getLeads has created that request, and the
        // start index moves on only once a page has arrived, so a failed page is asked for again.
        spiceManager.execute(mPagedLeadsRequest, new LeadsPagedRequestListener());
    }

    private void getLeads(PagedLeadsRequestHolder requestHolder) {
        // Starts a new first-page request bound to the current latch; isLoading blocks endless
        // scrolling until the response arrives.
        isLoading = true;
        mPagedLeadsRequest = new LeadsPagedRequest(requestHolder, latch);
        spiceManager.execute(mPagedLeadsRequest, new LeadsPagedRequestListener());
    }

    private void addCards(List<LeadResponse> pagedResponse) {
        for (LeadResponse entry : pagedResponse) {
            // A sales process of 0 skips the lookup, and an ID missing from the map leaves the
            // lead with no process or stage object.
            if (entry.getSalesProcess() != 0) {
                LeadStageGroup salesProcess = mSalesProcesses.get(entry.getSalesProcess());

                if (salesProcess != null) {
                    entry.setSalesProcessObject(salesProcess);
                    // Pick the stage whose value matches the lead's probability; none is set if no stage matches
                    if (salesProcess.getStages() != null && salesProcess.getStages().size() > 0) {
                        for (int j = 0; j < salesProcess.getStages().size(); j++) {
                            if (salesProcess.getStages().get(j).getValue() == entry.getProbabilityPercent()) {
                                entry.setStageObject(salesProcess.getStages().get(j));
                                break;
                            }
                        }
                    }
                }
            }
            // SparseArray.get returns null for an unknown key, so a lead whose priority wasn't in
            // the lookup gets a null priority object.
            EntryCustomStage priority = mPriorities.get(entry.getPriority());
            entry.setPriorityObject(priority);
            mCardArrayAdapter.add(entry);
        }
    }

    @Override
    public void onTitleClicked(int id) {
        // Shows the details in the main content frame and puts the change on the back stack so
        // Back returns to this list.
        Fragment fragment = ViewLeadFragment.newInstance(id, null);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAddClicked(int id, LeadResponse entryObject) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A previous "dialog" fragment is removed in the same transaction that shows the new one,
        // so only one is on screen.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        GridViewDialogFragment alertDialog = GridViewDialogFragment.newInstance(entryObject);
        alertDialog.show(ft, "dialog");
    }

    @Override
    public void onEditClicked(int id) {
        launchAddEditActivity(id);
    }

    /**
     * Its success triggers the leads request; on failure no leads are asked for, and only the
     * latch and the swipe spinner are released.
     */
    private class PriorityListRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {

        public PriorityListRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            latch.countDown();
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mIsRefreshData = false;
            }
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List priorities) {
            // Entries are put by value, so a repeated value overwrites the earlier entry, and a
            // later round replaces matching entries while keeping the others.
            for (EntryCustomStage priority : priorities)
                mPriorities.put(priority.getValue(), priority);

            latch.countDown();
            isFilterValuesLoaded = true;
            // Filter groups are built only while the view is empty; later rounds keep the drawer
            // as it is, and leads are requested with its current values.
            if (mFilterView.getFilterCount() == 0) {
                initFilterContent();
                mFilterView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {
                    @Override
                    public void onApplyClicked(String search, HashMap<String, String> filterValues) {
                        refreshData(true);
                    }
                });
            }
            getActivity().invalidateOptionsMenu();

            getLeads(createRequestHolder());
        }
    }

    /**
     * Fills the sales-process map; a failure only releases the latch, so leads still load, just
     * without process or stage objects.
     */
    private class LeadStageGroupRequestListener extends BasePendingRequestListener<LeadStageGroup.List> {

        public LeadStageGroupRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(LeadStageGroup.List leadStageGroups) {
            for (LeadStageGroup lsg : leadStageGroups) {
                mSalesProcesses.put(lsg.getID(), lsg);
            }
            latch.countDown();
        }
    }

    private class LeadsPagedRequestListener extends BasePendingRequestListener<PagedLeadResponse> {

        public LeadsPagedRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failed swipe refresh stops the spinner and also empties the list; hasMoreItems is
            // left as it was.
            isLoading = false;
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }
        }

        @Override
        public void onRequestSuccess(PagedLeadResponse pagedResponse) {
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }
            // The adapter is given the server's total record count, even when this page is empty.
            mCardArrayAdapter.setServerListSize(pagedResponse.getRecordCount());
            if (pagedResponse.getRecordCount() > 0)
                addCards(pagedResponse.getResults());
            isLoading = false;
            // Example: with 40 records and an end index of 15, more items remain and the start
            // index is advanced for the next scroll; at an end index of 40, paging stops.
            hasMoreItems = pagedResponse.getEndIndex() < pagedResponse.getRecordCount();
            if (hasMoreItems) {
                mPagedLeadsRequest.incrementStartIndex();
            }
        }

    }

}
