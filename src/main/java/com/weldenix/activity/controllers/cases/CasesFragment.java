/*
 * Shows the user's support cases in three lists (all, assigned to the user, unassigned), chosen
 * with a toolbar spinner and narrowed by a right-hand filter drawer. On first start it fetches the
 * priority stages, the support-case statuses and the user's avatar. Once the status request
 * returns or fails, it fetches the first page of all three lists. Filter choices live per tab in
 * the CaseFilters singleton and in default shared preferences, and they are turned into request
 * parameters when each request is built. Paging, pull-to-refresh and filter changes only touch the
 * selected tab's adapter, count and has-more flag.
 */
package com.weldenix.activity.controllers.cases;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PagedAdapter;
import com.weldenix.activity.adapters.inflaters.CardInflater;
import com.weldenix.activity.adapters.inflaters.CaseCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.cases.edit.CaseAddEditActivity;
import com.weldenix.activity.controllers.cases.edit.CaseReplyActivity;
import com.weldenix.activity.controllers.cases.view.ViewCaseFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.presentation.core.SimpleSpinnerAdapter;
import com.weldenix.activity.presentation.models.filterstate.CaseFilters;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.FiltersView;
import com.weldenix.activity.widgets.GridViewDialogFragment;
import com.weldenix.activity.widgets.listeners.FlingEndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CasesFragment extends BaseModuleListFragment implements CardInflater.CaseCardListener {

    private static final String TAG = CasesFragment.class.getSimpleName();
    /**
     * Spinner labels indexed by the TAB_ID_ constants; it is static, so every instance of this
     * fragment shares and overwrites it.
     */
    public static final String[] PAGE_FILTERS = new String[3];

    /**
     * Tab ids equal spinner positions, so a spinner position is used directly as a tab id
     * throughout.
     */
    private static final int TAB_ID_ALL = 0;
    private static final int TAB_ID_ASSIGNED_TO_ME = 1;
    private static final int TAB_ID_UNASSIGNED = 2;

    /**
     * Request code used for the reply screen; adding and editing use Constants.REQUEST_EDIT_ITEM
     * instead.
     */
    public static final int REQUEST_EDIT = 1;
    private boolean isFilterValuesLoaded;

    /**
     * Created with a count of 3 for the first load, where the priority, status and avatar
     * listeners each count it down once. It is also passed to every paged request built while it
     * is set, and it is null after any single-tab refresh.
     */
    private CountDownLatch latch;

    private PagedAdapter<CalendarView> mCardArrayAdapterAll;
    private PagedAdapter<CalendarView> mCardArrayAdapterAssigned;
    private PagedAdapter<CalendarView> mCardArrayAdapterUnassigned;
    /**
     * Priority stages keyed by stage value, used by addCards to resolve each case's priority id to
     * its stage object.
     */
    private SparseArray<EntryCustomStage> mPriorities;
    /**
     * Support-case statuses keyed by stage value; they feed the status filter group and the "all
     * statuses" request list, and resolve each card's status.
     */
    private SparseArray<EntryCustomStage> mCaseStatus;

    protected CalendarViewsPagedRequest mPagedCalendarViewsRequestAll;
    protected CalendarViewsPagedRequest mPagedCalendarViewsRequestAssigned;
    protected CalendarViewsPagedRequest mPagedCalendarViewsRequestUnassigned;

    private boolean isLoading = false;
    /**
     * Cards added per tab since the last refresh of that tab, incremented in addCards.
     */
    private int mCountAll = 0;
    private int mCountAssignedToMe = 0;
    private int mCountUnassigned = 0;
    /**
     * Set from each page response: true while the server reports more records beyond the page's
     * end index.
     */
    private boolean hasMoreItemsAll = false;
    private boolean hasMoreItemsAssigned = false;
    private boolean hasMoreItemsUnassigned = false;

    private boolean initialized = false;
    private FiltersView mFilterView;
    private Spinner mSpinner;
    private SimpleSpinnerAdapter<CharSequence> mSpinnerAdapter;
    /**
     * When true, the next spinner selection skips rebuilding the filter drawer and then clears
     * this flag.
     */
    boolean mNewlyAdded;
    private DrawerLayout mDrawerLayout;
    private TextView mToolbarTitle;
    /**
     * Last spinner position chosen, or -1 before any selection; -1 is read as the All tab.
     */
    private int mPrevIndex = -1;
    /**
     * True while a pull-to-refresh is waiting: the next page response (or failure) for a tab
     * clears that tab's old cards and stops the swipe indicator.
     */
    private boolean mIsRefreshData;
    private boolean applyListenerSet = false;

    @Override
    protected int getTitleResId() {
        return R.string.cases;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_cases;
    }

    @Override
    protected int getColorResId() {
        return R.color.red_primary;
    }

    @Override
    protected void refreshDataViewSwipe() {
        // The network state is read before the refresh, because mIsRefreshData must only be set
        // when requests are actually sent.
        boolean online = NetworkUtils.isNetworkAvailable(getActivity());
        // Passing false keeps the old cards visible; clearRefreshData in CasesRequestListener
        // empties the list when the new page arrives.
        refreshData(false);
        mIsRefreshData = online;
        // Offline, no request is made, so nothing else would stop the swipe indicator.
        if(!online) {
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    protected int getNavDrawerPosition() {
        return 7;
    }

    private void refreshData(boolean clearListBeforeRefresh) {
        // Current drawer values are stored in CaseFilters for the selected tab before any network
        // check, so they persist even when the refresh is refused.
        HashMap<String, String> filterValues = mFilterView.getFilterValues();
        CaseFilters filters = CaseFilters.getInstance();

        filters.setValues(filterValues, getSelectedTabIndex());

        // Only the selected tab is reset and reloaded; the other two tabs keep their cards and
        // counts.
        if(NetworkUtils.isNetworkAvailable(getActivity())) {
            int selectedTabIndex = getSelectedTabIndex();
            PagedAdapter adapter = null;
            if(selectedTabIndex == TAB_ID_ALL) {
                mCountAll = 0;
                adapter = mCardArrayAdapterAll;
            } else if(selectedTabIndex == TAB_ID_ASSIGNED_TO_ME) {
                mCountAssignedToMe = 0;
                adapter = mCardArrayAdapterAssigned;
            } else if(selectedTabIndex == TAB_ID_UNASSIGNED) {
                mCountUnassigned = 0;
                adapter = mCardArrayAdapterUnassigned;
            }
            if(clearListBeforeRefresh && adapter != null) {
                adapter.clear();
            }
            mDrawerLayout.closeDrawer(GravityCompat.END);
            // A tab index other than -1 sets the latch to null and requests only this tab's first
            // page.
            performRequests(selectedTabIndex);
        } else {
            Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mPriorities = new SparseArray<>();
        mCaseStatus = new SparseArray<>();
        isFilterValuesLoaded = false;
        mPrevIndex = -1;

        mCountAll = 0;
        mCountAssignedToMe = 0;
        mCountUnassigned = 0;
        mNewlyAdded = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Adapters are rebuilt only on the first start or when the base class asks for a reload.
        // Otherwise the cached lists are kept across stop and start without any network call.
        if(mCardArrayAdapterAll == null || mCardArrayAdapterAssigned == null || mCardArrayAdapterUnassigned == null || mShouldReload) {
            // One inflater is shared by all three adapters, so the listeners set on it below apply
            // to every tab.
            CaseCardInflater cardInflater = new CaseCardInflater(true, false, spiceManager);

            String emptyMessage = String.format(getResources().getString(R.string.main_module_empty), getString(R.string.cases));
            mCardArrayAdapterAll = new PagedAdapter<>(getActivity(), cardInflater, emptyMessage);
            mCardArrayAdapterAssigned = new PagedAdapter<>(getActivity(), cardInflater, emptyMessage);
            mCardArrayAdapterUnassigned = new PagedAdapter<>(getActivity(), cardInflater, emptyMessage);

            cardInflater.setCardListener(this);
            cardInflater.setAttachmentClickListener(this);

            // Starts the full first load; the case lists themselves are requested from
            // ListSupportCaseStatusListener once the statuses return or fail.
            performRequests(-1);
        }

        // invalidate options menu so the filter can be updated
        if(isFilterValuesLoaded) {
            int filterCount = mFilterView.getFilterCount();
            if(filterCount > 0) {
            } else {
            }
            getActivity().invalidateOptionsMenu();
        }
        // Re-attaches the last selected tab's adapter, or the All tab if none was chosen yet.
        setAdapterBasedOnIndex(mPrevIndex != -1 ? mPrevIndex : 0);
        // onStop hid the tab spinner; it comes back when the screen does.
        if (mSpinner != null) {
            mToolbarTitle.setVisibility(View.GONE);
            mSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends the tab's card count in parentheses to its spinner label, for example a count of 4
     * gives "(4)" after the label. Only the assigned and unassigned tabs are handled; the All
     * tab's label is never changed here.
     */
    private void appendTabCount(int tabIndex) {
        if(tabIndex == TAB_ID_ASSIGNED_TO_ME || tabIndex == TAB_ID_UNASSIGNED) {
            String filter = PAGE_FILTERS[tabIndex] + " (";
            PAGE_FILTERS[tabIndex] = filter;
            if(tabIndex == TAB_ID_ASSIGNED_TO_ME) {
                filter += mCountAssignedToMe;
            } else if(tabIndex == TAB_ID_UNASSIGNED) {
                filter += mCountUnassigned;
            }
            filter += ")";
            mSpinnerAdapter.updateItem(tabIndex, filter);
        }
    }

    public void onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.filter);
        // The filter button stays hidden until the support-case statuses have loaded, because the
        // status group of the drawer is built from them.
        item.setVisible(isFilterValuesLoaded);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_list_add_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch(item.getItemId()) {
            case R.id.add: {
                // Id 0 opens the add/edit screen for a new case.
                launchAddEditActivity(0);
                break;
            }

            case R.id.filter: {
                // The filter drawer opens from the end edge, so this one button both opens and
                // closes it.
                boolean isOpen = mDrawerLayout.isDrawerOpen(GravityCompat.END);
                if(isOpen) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.END);
                }
                break;
            }

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    private void launchAddEditActivity(int id) {
        Intent intent = new Intent(getActivity(), CaseAddEditActivity.class);
        intent.putExtra("primary_key", id);
        // The request code is Constants.REQUEST_EDIT_ITEM here, not this class's REQUEST_EDIT.
        startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
    }

    private void performRequests(int tabIndex) {
        // -1 means the first full load. A new three-count latch is created before the listeners
        // are constructed, because each listener keeps the latch it sees at construction.
        if(tabIndex == -1) {
            latch = new CountDownLatch(3);
            EntryCustomStageRequest requestPriority = new EntryCustomStageRequest("Priority");
            requestPriority.setPriority(0);
            // The stage requests go through the cache key and duration given by the request, so
            // repeated starts may be served from the cache.
            spiceManager.execute(requestPriority, requestPriority.getCacheKey(), requestPriority.getCacheDuration(), new ListCustomStageRequestListener());

            EntryCustomStageRequest requestCase = new EntryCustomStageRequest("SupportCase");
            requestCase.setPriority(0);
            // The tab index of -1 tells this listener to fetch all three lists when it finishes.
            spiceManager.execute(requestCase, requestCase.getCacheKey(), requestCase.getCacheDuration(), new ListSupportCaseStatusListener(tabIndex));
            // Fetches the current entity's avatar at 64 by 64; the resulting bitmap is put on each
            // card added afterwards.
            ImageRequest aRequest = new ImageRequest(mEntityId, 64, 64);
            spiceManager.execute(aRequest, aRequest, aRequest.getCacheDuration(), new AvatarRequestListener());
        } else {
            latch = null;
        }

        boolean all = false;
        boolean assigned = false;
        boolean unassigned = false;

        // Maps the tab index to the lists to fetch; -1 selects all three, but that case is only
        // used by the status listener's own call to getEntries.
        if(tabIndex == -1) {
            all = true;
            assigned = true;
            unassigned = true;
        } else if(tabIndex == TAB_ID_ALL) {
            all = true;
            assigned = false;
            unassigned = false;
        } else if(tabIndex == TAB_ID_ASSIGNED_TO_ME) {
            all = false;
            assigned = true;
            unassigned = false;
        } else if(tabIndex == TAB_ID_UNASSIGNED) {
            all = false;
            assigned = false;
            unassigned = true;
        }

        // For the first load, list requests are deferred until the statuses are known, so the
        // status filter can list every status value.
        if(tabIndex != -1) {
            getEntries(all, assigned, unassigned);
        }
    }

    protected void initUI() {
        setStatusBarColor(R.color.red_darker);

        mDrawerLayout = (DrawerLayout) getView().findViewById(R.id.right_drawer_layout);
        // Only the close event matters: it resets the drawer widgets to the values stored for the
        // current tab, so choices made without pressing Apply are discarded.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {}

            @Override
            public void onDrawerClosed(View drawerView) {
                if(mFilterView != null) {
                    int index = getSelectedTabIndex();
                    if(index > -1) {
                        mFilterView.setValue("period", CaseFilters.getInstance().getPeriodIndex(index));
                        mFilterView.setValue("active", CaseFilters.getInstance().getActiveIndex(index));
                        mFilterView.setValue("status", CaseFilters.getInstance().getStatusIndex(index));
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {}
        });

        listView = (ListView) getView().findViewById(R.id.list);
        // Empty header and footer views; they shift adapter positions by one in the list.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setOnScrollListener(new FlingEndlessScrollListener() {
            @Override
            protected void monitorFlingState(boolean flinging) {
                // Passes the fling state to the adapter so it can change how it binds rows while
                // the list flings.
                if(listView.getAdapter() instanceof PagedAdapter) {
                    ((PagedAdapter) listView.getAdapter()).setFlingState(flinging);
                }
            }

            @Override
            protected void reloadVisibleViewItems() {
                if(listView.getAdapter() instanceof PagedAdapter) {
                    ((PagedAdapter) listView.getAdapter()).notifyDataSetChanged();
                }

            }

            @Override
            public void onLoadMore() {
                // Paging happens only for the selected tab, only when its last response reported
                // more records, and only when no other load is running.
                boolean validPage = false;
                int selectedTabIndex = getSelectedTabIndex();
                if(selectedTabIndex == TAB_ID_ALL) {
                    validPage = hasMoreItemsAll;
                } else if(selectedTabIndex == TAB_ID_ASSIGNED_TO_ME) {
                    validPage = hasMoreItemsAssigned;
                } else if(selectedTabIndex == TAB_ID_UNASSIGNED) {
                    validPage = hasMoreItemsUnassigned;
                }

                if (!isLoading && validPage) {
                    // isLoading is shared by all tabs, so a page load in progress on one tab
                    // blocks paging on the others until it ends.
                    isLoading = true;
                    loadMoreData(selectedTabIndex);
                }
            }
        });

        mFilterView = (FiltersView) getView().findViewById(R.id.filter_view);
        mFilterView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {
            @Override
            public void onApplyClicked(String searchWord, HashMap<String, String> filterValues) {
                // Applying filters clears the selected tab's list immediately, unlike
                // pull-to-refresh, which keeps it until the response arrives.
                refreshData(true);
            }
        });

        // The spinner and title live in the host activity's toolbar; if the activity has no
        // spinner, tabs cannot be switched and the All tab is always used.
        mSpinner            = (Spinner) getActivity().findViewById(R.id.list_filter);
        mToolbarTitle       = (TextView) getActivity().findViewById(R.id.toolbar_title);
        if(mSpinner != null) {
            mToolbarTitle.setVisibility(View.GONE);
            mSpinner.setVisibility(View.VISIBLE);

            // Labels are written by tab id so that spinner positions line up with the TAB_ID_
            // constants.
            PAGE_FILTERS[TAB_ID_ALL] = getString(R.string.all_support_cases);
            PAGE_FILTERS[TAB_ID_ASSIGNED_TO_ME] = getString(R.string.assigned_to_me);
            PAGE_FILTERS[TAB_ID_UNASSIGNED] = getString(R.string.unassigned);

            mSpinnerAdapter = new SimpleSpinnerAdapter<>(getActivity(),R.layout.weldenix_spinner_item_light, PAGE_FILTERS);
            mSpinnerAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
            mSpinner.setAdapter(mSpinnerAdapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Switching tabs only swaps the adapter; each tab's list was already fetched
                    // during the first load.
                    setAdapterBasedOnIndex(position);
                    mPrevIndex = position;
                    if (mShouldReload) {
                        mShouldReload = false;
                    }
                    if (mNewlyAdded) {
                        mNewlyAdded = false;
                    } else {
                        // The drawer is rebuilt for the new tab so it shows that tab's stored
                        // filter choices.
                        initFilterContent();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    public CalendarViewRequestHolder createCalendarViewRequestHolder(int tabId) {
        // Each request asks for a page of the default size and only support-case calendar views,
        // with no parent entry.
        CalendarViewRequestHolder requestHolder = new CalendarViewRequestHolder(Constants.RESPONSE_SIZE_DEFAULT, ECalendarDataType.Support_Case.getType());
        requestHolder.setEntryIDParent(0);
        // Assigned-to-me filters on the current entity as member or owner. Unassigned uses entity
        // 0 with the unassigned-only flag. All uses entity 0 with all items.
        if(tabId == TAB_ID_ASSIGNED_TO_ME) {
            requestHolder.setEntityIDMemberOrOwner(mEntityId);
            requestHolder.setFlags(EFlags.AllItems.getValue());
        } else if(tabId == TAB_ID_UNASSIGNED) {
            requestHolder.setEntityIDMemberOrOwner(0);
            requestHolder.setFlags(EFlags.Unassigned_Only.getValue());
        } else if(tabId == TAB_ID_ALL) {
            requestHolder.setEntityIDMemberOrOwner(0);
            requestHolder.setFlags(EFlags.AllItems.getValue());
        }

        CaseFilters caseFilters = CaseFilters.getInstance();
        setFilterValues(requestHolder, caseFilters, tabId);

        // The drawer's search word is added to every request, including each tab built during the
        // first load.
        requestHolder.setSearchKeywords(mFilterView.getSearchWord());

        return requestHolder;
    }

    /**
     * Turns the tab's stored filter indexes into request values and records them as the last used
     * values. The period and active indexes count from 1 because position 0 of each drawer group
     * is its header. Each period index maps to the next period code, for example index 2 (past
     * week) gives period 3. An index outside 1 to 4 leaves both the period and the recorded last
     * value unchanged; the active group behaves the same way. These steps run for every request
     * built, not only when filters are applied.
     */
    private void setFilterValues(CalendarViewRequestHolder requestHolder, CaseFilters caseFilters, int tabId) {
        int periodIndex = caseFilters.getPeriodIndex(tabId);
        if(periodIndex == 1) {
            CaseFilters.getInstance().setLastPeriodIndex(1);
            requestHolder.setPeriod(2);
        } else if(periodIndex == 2) {
            CaseFilters.getInstance().setLastPeriodIndex(2);
            requestHolder.setPeriod(3);
        } else if(periodIndex == 3) {
            CaseFilters.getInstance().setLastPeriodIndex(3);
            requestHolder.setPeriod(4);
        } else if(periodIndex == 4) {
            CaseFilters.getInstance().setLastPeriodIndex(4);
            requestHolder.setPeriod(5);
        }

        int activeIndex = caseFilters.getActiveIndex(tabId);
        if(activeIndex == 1) {
            CaseFilters.getInstance().setLastActiveIndex(1);
            // The active flag is added on top of the tab flag set in
            // createCalendarViewRequestHolder.
            requestHolder.addFlag(EFlags.AllItems.getValue());
        } else if(activeIndex == 2) {
            CaseFilters.getInstance().setLastActiveIndex(2);
            requestHolder.addFlag(EFlags.ActiveItems.getValue());
        } else if(activeIndex == 3) {
            CaseFilters.getInstance().setLastActiveIndex(3);
            requestHolder.addFlag(EFlags.InactiveItems.getValue());
        } else if(activeIndex == 4) {
            CaseFilters.getInstance().setLastActiveIndex(4);
            requestHolder.addFlag(EFlags.UpdatedItems.getValue());
        }

        int statusIndex = caseFilters.getStatusIndex(tabId);
        int []customStages;
        // Status index 1 is the "all" row: every loaded status value is sent, for example keys 3
        // and 7 give [3, 7]. If no statuses have loaded, the list is empty. The saved value -1
        // stands for "all".
        if(statusIndex == 1) {
            customStages = new int[mCaseStatus.size()];
            for(int i = 0;i < mCaseStatus.size();i++) {
                int key = mCaseStatus.keyAt(i);
                customStages[i] = key;
            }
            CaseFilters.getInstance().setLastStatusValue(-1);
        } else {
            // Any other index is resolved to one status value through CaseFilters for this tab,
            // and that value is saved so initFilterContent can reselect it.
            customStages = new int[] {caseFilters.getStatusByIndex(statusIndex, tabId)};
            CaseFilters.getInstance().setLastStatusValue(customStages[0]);
        }

        List<Integer> stages = new ArrayList<>();
        for(int i = 0;i < customStages.length;i++) {
            stages.add(customStages[i]);
        }
        requestHolder.setSupportCaseStatuses(stages);

        // Saves the last used filters so that later drawer rebuilds start from them.
        writePreferences();
    }

    private void writePreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();

        // The three keys and their meanings must match the defaults read back in
        // initFilterContent.
        editor.putInt("support_case_filter_period", CaseFilters.getInstance().getLastPeriodIndex());
        editor.putInt("support_case_filter_active", CaseFilters.getInstance().getLastActiveIndex());
        editor.putInt("support_case_filter_status", CaseFilters.getInstance().getLastStatusValue());
        editor.apply();
    }

    /**
     * Rebuilds every drawer group from scratch. The saved preferences reset the period and active
     * indexes in CaseFilters, and each group is added with its stored index checked. In each
     * array, row 0 is the group key and title and the rows after it are the options, so an
     * option's row number is its filter index.
     */
    public void initFilterContent() {
        int selectedTabIndex = getSelectedTabIndex();

        mFilterView.removeAllFilters();
        CaseFilters filterStates = CaseFilters.getInstance();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults when nothing is saved: period 1 (any time), active 2 (only active items),
        // status -1 (all).
        int lastPeriodIndex = preferences.getInt("support_case_filter_period", 1);
        int lastActiveIndex = preferences.getInt("support_case_filter_active", 2);
        int lastStatusValue = preferences.getInt("support_case_filter_status", -1);
        filterStates.resetPeriodIndex(lastPeriodIndex);
        filterStates.resetActiveIndex(lastActiveIndex);

        String [][]periodFilter= {{"period", "PERIOD"}, {"period-any", "ANY TIME"}, {"period-week", "PAST WEEK"}, {"period-month", "PAST MONTH"}, {"period-year", "PAST YEAR"}};
        mFilterView.addGroupCustomDefaultChecked(periodFilter, CaseFilters.getInstance().getPeriodIndex(selectedTabIndex));
        String [][]activeFilter= {{"active", "ACTIVE/INACTIVE"}, {"active-all", "ALL ITEMS"}, {"active-only", "ONLY ACTIVE ITEMS"}, {"active-inactive", "ONLY INACTIVE ITEMS"}, {"active-updated", "ONLY NEW UPDATED ITEMS"}};
        mFilterView.addGroupCustomDefaultChecked(activeFilter, CaseFilters.getInstance().getActiveIndex(selectedTabIndex));

        String customStagesString[][] = new String[mCaseStatus.size() + 2][2];
        customStagesString[0][0] = "status";
        customStagesString[0][1] = "STATUS";
        // The tab's status map is cleared before rows are re-registered, so statuses removed on
        // the server do not keep their old positions.
        CaseFilters.getInstance().clearMap(selectedTabIndex);
        customStagesString[1][0] = "status-all";
        // The status row defaults to 1 ("ALL") unless the saved status value is still among the
        // loaded statuses.
        int index = 1;
        for(int i = 0;i < mCaseStatus.size();i++) {
            int key = mCaseStatus.keyAt(i);
            customStagesString[i + 2][0] = String.valueOf(mCaseStatus.get(key).getValue());
            customStagesString[i + 2][1] = mCaseStatus.get(key).getLabel().toUpperCase();
            // Records each status value against its row position for this tab; setFilterValues
            // reads it back when resolving a single status.
            CaseFilters.getInstance().addStatusToIndex(mCaseStatus.get(key).getValue(), i + 2, selectedTabIndex);
            // For example, with status keys 3 and 7 in ascending key order and a saved value of 7,
            // key 7 sits at i = 1, so row 3 is checked.
            if(lastStatusValue == mCaseStatus.get(key).getValue()) {
                index = i + 2;
            }
        }
        customStagesString[1][1] = "ALL";

        filterStates.resetStatusIndex(index);
        mFilterView.addGroupCustomDefaultChecked(customStagesString, CaseFilters.getInstance().getStatusIndex(selectedTabIndex));
    }

    private int getSelectedTabIndex() {
        // Before the spinner fires its first selection, mPrevIndex is -1 and the All tab is
        // assumed.
        return (mPrevIndex < 0) ? TAB_ID_ALL : mPrevIndex;
    }

    /**
     * Reuses the tab's stored first-page request, so later pages keep the same filters and search
     * word even if the drawer has changed since.
     */
    private void loadMoreData(int tabId) {
        CalendarViewsPagedRequest request = null;
        if(tabId == TAB_ID_ALL) {
            request = mPagedCalendarViewsRequestAll;
        } else if(tabId == TAB_ID_ASSIGNED_TO_ME) {
            request = mPagedCalendarViewsRequestAssigned;
        } else if(tabId == TAB_ID_UNASSIGNED) {
            request = mPagedCalendarViewsRequestUnassigned;
        }
        if (request != null) {
            // Moves the request to the next page before it is run again.
            request.incrementStartIndex();
            // The listener takes the currently selected tab, which is also the tab passed in from
            // onLoadMore.
            spiceManager.execute(request, new CasesRequestListener(getSelectedTabIndex()));
        }
    }

    private void getEntries(boolean all, boolean assigned, boolean unassigned) {
        // Set once for the whole batch; each response clears it, so it can turn false before the
        // other tabs' first pages return.
        isLoading = true;
        if(all) {
            CalendarViewRequestHolder requestHolderAll = createCalendarViewRequestHolder(TAB_ID_ALL);
            // The request is kept in a field so loadMoreData can page through it later.
            mPagedCalendarViewsRequestAll = new CalendarViewsPagedRequest(requestHolderAll, latch);
            spiceManager.execute(mPagedCalendarViewsRequestAll, new CasesRequestListener(TAB_ID_ALL));
        }
        if(assigned) {
            CalendarViewRequestHolder requestHolderAssigned = createCalendarViewRequestHolder(TAB_ID_ASSIGNED_TO_ME);
            mPagedCalendarViewsRequestAssigned = new CalendarViewsPagedRequest(requestHolderAssigned, latch);
            spiceManager.execute(mPagedCalendarViewsRequestAssigned, new CasesRequestListener(TAB_ID_ASSIGNED_TO_ME));
        }
        if(unassigned) {
            CalendarViewRequestHolder requestHolderUnassigned = createCalendarViewRequestHolder(TAB_ID_UNASSIGNED);
            mPagedCalendarViewsRequestUnassigned = new CalendarViewsPagedRequest(requestHolderUnassigned, latch);
            spiceManager.execute(mPagedCalendarViewsRequestUnassigned, new CasesRequestListener(TAB_ID_UNASSIGNED));
        }
    }

    /**
     * Attaches priority, status and owner image to each case before adding it to the tab's
     * adapter. A priority or status id with no loaded stage gives null, because SparseArray.get
     * returns null for a missing key. Cards get whatever avatar has arrived at that moment.
     */
    private void addCards(List<CalendarView> cases, int tabId) {
        for(CalendarView entry : cases) {
            EntryCustomStage priority = mPriorities.get(entry.getPriority());
            entry.setPriorityObject(priority);
            entry.setCaseStatus(mCaseStatus.get(entry.getSupportCaseStatus()));
            entry.setOwnerImage(mBitmap);
            if (tabId == TAB_ID_ALL) {
                mCardArrayAdapterAll.add(entry);
                mCountAll++;
            } else if (tabId == TAB_ID_ASSIGNED_TO_ME) {
                mCardArrayAdapterAssigned.add(entry);
                mCountAssignedToMe++;
            } else if (tabId == TAB_ID_UNASSIGNED) {
                mCardArrayAdapterUnassigned.add(entry);
                mCountUnassigned++;
            }
        }
    }

    @Override
    public void onTitleClicked(int id) {
        Fragment viewFragment = ViewCaseFragment.newInstance(id, null);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Replaces the whole content frame and adds the change to the back stack, so Back returns
        // to this list.
        fragmentManager.beginTransaction().replace(R.id.content_frame, viewFragment).addToBackStack(null).commit();
    }

    @Override
    public void onAddClicked(int id, EntrySearchResponse entry, LeadResponse lead, Entity entity) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // An existing "dialog" fragment is removed in the same transaction, so only one grid
        // dialog is ever shown.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        GridViewDialogFragment.newInstance(entry, entity).show(ft, "dialog");
    }

    @Override
    public void onEditClicked(int id) {
        launchAddEditActivity(id);
    }

    @Override
    public void onReplyClicked(int id) {
        Intent intent = new Intent(getActivity(), CaseReplyActivity.class);
        intent.putExtra("primary_key", id);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void setAdapterBasedOnIndex(int selectedTabIndex) {
        // Any index other than the three tab ids leaves the list's current adapter in place.
        if(selectedTabIndex == TAB_ID_ALL) {
            listView.setAdapter(mCardArrayAdapterAll);
        } else if(selectedTabIndex == TAB_ID_ASSIGNED_TO_ME) {
            listView.setAdapter(mCardArrayAdapterAssigned);
        } else if(selectedTabIndex == TAB_ID_UNASSIGNED) {
            listView.setAdapter(mCardArrayAdapterUnassigned);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Returns the toolbar to its plain title when this screen leaves view; onStart shows the
        // spinner again.
        if (mSpinner != null) {
            mSpinner.setVisibility(View.GONE);
            mToolbarTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the support-case statuses, then builds the filter drawer and shows the filter button.
     * With a tab index of -1 it also starts the first load of all three lists, whether the request
     * succeeds or fails.
     */
    public final class ListSupportCaseStatusListener extends BasePendingRequestListener<EntryCustomStage.List> {

        private int mTabIndex;
        /**
         * Captured when the listener is constructed, so a later change of the outer latch field
         * does not affect which latch this listener counts down.
         */
        private final CountDownLatch mLatch = latch;

        public ListSupportCaseStatusListener(int tabIndex) {
            super(getActivity());
            mTabIndex = tabIndex;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            mLatch.countDown();
            if(mTabIndex == -1) {
                initialized = true;
                // On failure the lists still load, with an empty status map, so the "all statuses"
                // filter sends no status values.
                getEntries(true, true, true);
            }
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List customStages) {
            for(EntryCustomStage stage : customStages) {
                // Statuses are keyed by value; a value that appears twice keeps the last stage
                // received.
                mCaseStatus.put(stage.getValue(), stage);
            }
            mLatch.countDown();
            isFilterValuesLoaded = true;
            initFilterContent();
            getActivity().invalidateOptionsMenu();
            if(mTabIndex == -1) {
                initialized = true;
                getEntries(true, true, true);
            }
        }
    }

    /**
     * Handles one page response for a fixed tab: it records whether more pages exist and the
     * server's total size, then appends the cards.
     */
    private class CasesRequestListener extends BasePendingRequestListener<PagedCalendarViewResponse> {

        private int mTabIndex;

        public CasesRequestListener(int tabIndex) {
            super(getActivity());
            mTabIndex = tabIndex;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            isLoading = false;
            // A failed request still ends a pending pull-to-refresh, which also clears that tab's
            // cards.
            clearRefreshData(mTabIndex);
        }

        @Override
        public void onRequestSuccess(PagedCalendarViewResponse listResponse) {
            // Runs before the new cards are added, so a pull-to-refresh replaces the old cards
            // instead of appending to them.
            clearRefreshData(mTabIndex);

            boolean hasMoreItems = false;
            // More pages exist when the page ends before the total, for example end index 25 with
            // 60 records sets the flag, while 60 with 60 clears it.
            if (listResponse.getEndIndex() < listResponse.getRecordCount()) {
                hasMoreItems = true;
            }

            if(mTabIndex == TAB_ID_ALL) {
                mCardArrayAdapterAll.setServerListSize(listResponse.getRecordCount());
                hasMoreItemsAll = hasMoreItems;
            } else if(mTabIndex == TAB_ID_ASSIGNED_TO_ME) {
                mCardArrayAdapterAssigned.setServerListSize(listResponse.getRecordCount());
                hasMoreItemsAssigned = hasMoreItems;
            } else if(mTabIndex == TAB_ID_UNASSIGNED) {
                mCardArrayAdapterUnassigned.setServerListSize(listResponse.getRecordCount());
                hasMoreItemsUnassigned = hasMoreItems;
            }
            // With a record count of 0, no results are read or added.
            if (listResponse.getRecordCount() > 0) {
                addCards(listResponse.getResults(), mTabIndex);
            }

            isLoading = false;
        }

        /**
         * Only the first response after a pull-to-refresh clears anything, because the flag is
         * reset here. Only that response's tab is emptied.
         */
        private void clearRefreshData(int tabIndex) {
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mIsRefreshData = false;
                if(tabIndex == TAB_ID_ALL) {
                    mCardArrayAdapterAll.clear();
                } else if(tabIndex == TAB_ID_ASSIGNED_TO_ME) {
                    mCardArrayAdapterAssigned.clear();
                } else if(tabIndex == TAB_ID_UNASSIGNED) {
                    mCardArrayAdapterUnassigned.clear();
                }
            }
        }
    }

    /**
     * Loads the priority stages that addCards uses to resolve each case's priority; a failure only
     * counts down the latch.
     */
    public final class ListCustomStageRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {
        private final CountDownLatch mLatch = latch;

        public ListCustomStageRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            mLatch.countDown();
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List customStages) {
            for(EntryCustomStage stage : customStages) {
                // Priorities are keyed by stage value, matching the priority id that addCards
                // looks up on each case.
                mPriorities.put(stage.getValue(), stage);
            }
            mLatch.countDown();
        }
    }

    /**
     * Receives the user's avatar for the case cards; success and failure each count down the
     * first-load latch once.
     */
    private class AvatarRequestListener implements RequestListener<Bitmap> {
        private final CountDownLatch mLatch = latch;

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            mLatch.countDown();
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            mLatch.countDown();
            // Only cards added after this point get the bitmap; cards already in the adapters keep
            // the value they were given.
            mBitmap = bitmap;
        }
    }

    /**
     * Avatar shared by every card that addCards creates; it is null until the avatar request
     * succeeds.
     */
    private Bitmap mBitmap;
}
