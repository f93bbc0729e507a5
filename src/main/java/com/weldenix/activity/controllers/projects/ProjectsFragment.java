/*
 * Shows a paged, filterable list of project cards and sends card actions on to the project view
 * screen, the add/edit activity or an entry dialog. Each load runs three async requests through
 * spiceManager: priorities and project stage groups, which fill lookup arrays and count down a
 * shared two-count latch, and a paged calendar-view request that is also handed that latch.
 * Responses drop some child entries, attach priority and stage objects to each card, and update
 * the adapter's total size and the paging state. Endless scrolling re-executes the same request
 * with an advanced start index. Filter selections are kept in the ProjectFilters singleton and
 * saved to default SharedPreferences.
 */
package com.weldenix.activity.controllers.projects;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ListView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PagedAdapter;
import com.weldenix.activity.adapters.inflaters.CardInflater;
import com.weldenix.activity.adapters.inflaters.ProjectCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.projects.edit.ProjectAddEditActivity;
import com.weldenix.activity.controllers.projects.view.ViewProjectFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.EntryCustomStageRequest;
import com.weldenix.activity.data.network.requests.ProjectStageGroupRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.presentation.models.filterstate.ProjectFilters;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.FiltersView;
import com.weldenix.activity.widgets.GridViewDialogFragment;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Implements the card listener because the card inflater made in onStart registers this fragment
 * for title, add and edit clicks.
 */
public class ProjectsFragment extends BaseModuleListFragment
                    implements CardInflater.OnAddEntryCardListener {

    private static final String TAG = ProjectsFragment.class.getSimpleName();

    /**
     * Built once in onStart and reused across later starts unless mShouldReload is set.
     */
    private PagedAdapter<CalendarView> mCardArrayAdapter;

    /**
     * Priority stages keyed by EntryCustomStage.getValue(), filled by
     * ListCustomStageRequestListener and read in addCards.
     */
    private SparseArray<EntryCustomStage> mPriorities;
    /**
     * Stage groups keyed by their ID; key 0 is seeded with an empty group in onCreate so cards
     * whose applied group is 0 still find one.
     */
    private SparseArray<ProjectStageGroup> mPSGs;

    /**
     * Replaced on each performRequests call with a count of 2; both lookup listeners count it down
     * on success and on failure, so it reaches zero even when a lookup fails.
     */
    private CountDownLatch latch;

    /**
     * Set to the current time at the start of each performRequests run.
     */
    private long mStartTime;

    /**
     * Running total of results dropped client-side across all pages of the current query; it is
     * subtracted from the server's record count to size the adapter.
     */
    private int countItemsRemovedThroughFilter = 0;

    private FiltersView mFilterView;
    private DrawerLayout mDrawerLayout;

    /**
     * The most recent paged request; loadMoreData executes it again to fetch the next page.
     */
    private CalendarViewsPagedRequest pagedProjectsRequest;

    /**
     * Set while a page is in flight so scroll callbacks don't start a second load; hasMoreItems
     * comes from the last response.
     */
    private boolean isLoading = false;
    private boolean hasMoreItems = false;
    /**
     * Set by swipe refresh so that the next response, success or failure, clears the old cards and
     * stops the spinner.
     */
    private boolean mIsRefreshData;

    @Override
    protected int getTitleResId() {
        return R.string.projects;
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
    protected void refreshDataViewSwipe() {
        // Network state is read first because refreshData only shows a toast without a connection,
        // and then the spinner has to be stopped here.
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        // Passes false so the old cards stay visible until the response arrives and clears them
        // through mIsRefreshData.
        refreshData(false);
        if (networkAvailable) {
            mIsRefreshData = true;
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    @Override
    protected int getNavDrawerPosition() {
        return 9;
    }

    /**
     * Closes the filter drawer and re-executes the requests for the project screen.
     * Shows a toast instead when no network is available.
     *
     * @param clearListBeforeRefresh whether the list is emptied before the requests run
     */
    private void refreshData(boolean clearListBeforeRefresh){

        if(NetworkUtils.isNetworkAvailable(getActivity())){
            if(clearListBeforeRefresh){
                mCardArrayAdapter.clear();
            }

            // Closing the drawer fires onDrawerClosed, which resets the filter view from
            // ProjectFilters; by the time the close finishes, performRequests has already stored
            // the applied values.
            mDrawerLayout.closeDrawer(GravityCompat.END);
            // Reset because the new request starts again from the first page.
            countItemsRemovedThroughFilter = 0;
            performRequests();

        } else {
            Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * *****************************
     * ****** LIFECYCLE EVENTS *****
     * *****************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true); //This is to show + and Filter menu items on UI
        mPriorities = new SparseArray<>();
        mPSGs = new SparseArray<>();
        //default stage group for entries without one
		mPSGs.put(0, new ProjectStageGroup());

        // Cleared so that onStart builds the adapter and loads only on the first start.
        mShouldReload = false;
    }


    @Override
    public void onStart() {
        super.onStart();

        // On later starts with an existing adapter, the cards are kept and no requests run; the
        // adapter is only reattached below.
        if (mCardArrayAdapter == null || mShouldReload) {
			mShouldReload = false;
            ProjectCardInflater projectCardInflater = new ProjectCardInflater(true, false, spiceManager);
            // Registers this fragment so onTitleClicked, onAddClicked and onEditClicked receive
            // card events.
            projectCardInflater.setProjectCardListener(this);
            projectCardInflater.setAttachmentClickListener(this);

            // Fills the generic empty-list message with the word for project.
            String emptyMessage = String.format(
                    getResources().getString(R.string.main_module_empty),
                    getString(R.string.project)
            );

            mCardArrayAdapter = new PagedAdapter<>(getActivity(), projectCardInflater, emptyMessage);
            performRequests();
        }
        // Runs on every start, including when the existing adapter is reused.
        listView.setAdapter(mCardArrayAdapter);
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        DevLogger.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.module_list_add_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.add:
                // Id 0 is passed for the add action; the edit action passes the card's project id
                // instead.
                launchAddEditActivity(0);
                break;

            case R.id.filter:
                // Toggles the filter drawer, which sits at the END edge.
                boolean isOpen = mDrawerLayout.isDrawerOpen(GravityCompat.END);
                if (isOpen) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.END);
                }
                break;

            default:
                // Items not handled here are passed to the superclass, and its result is returned.
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void performRequests() {
        // Recorded before any request is sent.
        mStartTime = System.currentTimeMillis();
        // The count of 2 must match the two lookup requests below; adding a lookup without
        // changing it would let the latch reach zero early.
        latch = new CountDownLatch(2); //counted down by the priority and stage group listeners

        EntryCustomStageRequest prioritiesRequest = new EntryCustomStageRequest("Priority");
        // The lookups are sent before the projects request, but all three run asynchronously, so
        // this code alone does not decide which finishes first.
        spiceManager.execute(prioritiesRequest,
                prioritiesRequest.getCacheKey(), prioritiesRequest.getCacheDuration(),
                new ListCustomStageRequestListener());

        ProjectStageGroupRequest projectStageGroupRequest = new ProjectStageGroupRequest();
        spiceManager.execute(projectStageGroupRequest,
                projectStageGroupRequest.getCacheKey(), projectStageGroupRequest.getCacheDuration(),
                new PSGRequestListener());

        // Building the holder also saves the current filter selections to ProjectFilters and to
        // preferences.
        getProjects(createProjectRequestHolder());
    }

    /**
     * *************************
     * ****** UI elements ******
     * *************************
     */

    @Override
    protected void initUI() {
        setStatusBarColor(R.color.orange_darker);

        // restore the stored filter selections whenever the drawer closes
        mDrawerLayout = (DrawerLayout) getView().findViewById(R.id.right_drawer_layout);
        // When the drawer closes, the filter view is reset to the stored selections, so choices
        // changed without pressing Apply are discarded.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
                if (mFilterView != null) {
                    mFilterView.setValue("period", ProjectFilters.getInstance().getPeriodIndex());
                    mFilterView.setValue("active", ProjectFilters.getInstance().getActiveIndex());
                    mFilterView.setValue("sort", ProjectFilters.getInstance().getSortIndex());
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });

        listView = (ListView) getView().findViewById(R.id.list);
        // Empty header and footer views are added before the adapter is set in onStart.
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));

        listView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onLoadMore() {
                if (!isLoading && hasMoreItems) {
                    // Set before the request starts so the scroll listener cannot queue the same
                    // page twice.
                    isLoading = true;
                    loadMoreData();
                }
            }
        });

        mFilterView = (FiltersView) getView().findViewById(R.id.filter_view);
        // Must run after mFilterView is assigned; it loads the saved selections from preferences
        // and builds the filter groups.
        initFilterContent();

        mFilterView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {
            @Override
            public void onApplyClicked(String keywords, HashMap<String, String> filterValues) {
                // Passes true so the list is emptied at once, because the filters changed and old
                // cards no longer match.
                refreshData(true);
            }
        });
    }

    /**
     * *************************
     * ******** Networking *****
     * *************************
     */

    public CalendarViewRequestHolder createProjectRequestHolder() {
        // Requests the default page size of project-type calendar entries.
        CalendarViewRequestHolder requestHolder = new CalendarViewRequestHolder(Constants.RESPONSE_SIZE_DEFAULT, ECalendarDataType.Project.getType());

        //Set filter values params
        requestHolder.setEntryIDParent(0);
        // Limits results to entries where mEntityId is member or owner.
        requestHolder.setEntityIDMemberOrOwner(mEntityId);
        requestHolder.setSearchKeywords(mFilterView.getSearchWord());
        setFilterValues(requestHolder, mFilterView.getFilterValues());

        //Save values in filter class
        HashMap<String, String> values = mFilterView.getFilterValues();
        ProjectFilters projectFilters = ProjectFilters.getInstance();
        projectFilters.setValues(values);
        writePreferences();
        return requestHolder;
    }

    /**
     * Turns the filter view's string selections into request codes, e.g. period "period-week"
     * gives setPeriod(3) and sort "sort-priority" gives ESort.Priority. Unknown keys or values
     * leave the holder's defaults in place, and every value must be non-null because equals is
     * called on it.
     */
    private void setFilterValues(CalendarViewRequestHolder requestHolder, HashMap<String, String> values) {
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = values.get(key);
            if (key.equals("period")) {
               if (value.equals("period-any")) {
                   requestHolder.setPeriod(2);
               } else if (value.equals("period-week")) {
                   requestHolder.setPeriod(3);
               } else if (value.equals("period-month")) {
                   requestHolder.setPeriod(4);
               } else if (value.equals("period-year")) {
                   requestHolder.setPeriod(5);
               }
            } else if (key.equals("active")) {
               if (value.equals("active-all")) {
                   requestHolder.setFlags(EFlags.AllItems.getValue());
               } else if (value.equals("active-only")) {
                   requestHolder.setFlags(EFlags.ActiveItems.getValue());
               } else if (value.equals("active-inactive")) {
                   requestHolder.setFlags(EFlags.InactiveItems.getValue());
               } else if (value.equals("active-updated")) {
                   requestHolder.setFlags(EFlags.UpdatedItems.getValue());
               }
            } else if (key.equals("sort")) {
               if (value.equals("sort-date")) {
                   requestHolder.setSort(ESort.DateLastModified.getValue());
               } else if (value.equals("sort-priority")) {
                   requestHolder.setSort(ESort.Priority.getValue());
               }
            }
        }
    }

    private void readPreferences() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults are used when nothing is saved yet: period 1, active 2, sort 1.
        int period = shared.getInt("project_filter_period", 1);
        int active = shared.getInt("project_filter_active", 2);
        int sort = shared.getInt("project_filter_sort", 1);
        ProjectFilters.getInstance().setPeriodIndex(period);
        ProjectFilters.getInstance().setActiveIndex(active);
        ProjectFilters.getInstance().setSortIndex(sort);
    }

    private void writePreferences() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("project_filter_period", ProjectFilters.getInstance().getPeriodIndex());
        editor.putInt("project_filter_active", ProjectFilters.getInstance().getActiveIndex());
        editor.putInt("project_filter_sort", ProjectFilters.getInstance().getSortIndex());
        // apply() writes asynchronously, so the save does not block the request being built.
        editor.apply();
    }

    /**
     * The first row of each array holds a group key and title, and the other rows hold option keys
     * and labels. These keys must match the strings tested in setFilterValues and the "period",
     * "active" and "sort" keys used in onDrawerClosed.
     */
    public void initFilterContent() {
        // Loads the stored indices first because each group below uses them to pick its checked
        // option.
        readPreferences();

        //Period setting
        String periodArray[][] = {{"period", "PERIOD"},
                {"period-any", "ANY TIME"},
                {"period-week", "PAST WEEK"},
                {"period-month", "PAST MONTH"},
                {"period-year", "PAST YEAR"}
        };

        mFilterView.addGroupCustomDefaultChecked(
                periodArray, ProjectFilters.getInstance().getPeriodIndex());


        //Active/Inactive setting
        String activeArray[][] = {{"active", "ACTIVE/INACTIVE"},
                {"active-all", "ALL ITEMS"},
                {"active-only", "ONLY ACTIVE ITEMS"},
                {"active-inactive", "ONLY INACTIVE ITEMS"},
                {"active-updated", "ONLY NEW UPDATED ITEMS"}
        };
        mFilterView.addGroupCustomDefaultChecked(
                activeArray, ProjectFilters.getInstance().getActiveIndex());

        //Sort by setting
        String sortByRedArray[][] = {{"sort", "SORT BY"},
                {"sort-date", "DATE"},
                {"sort-priority", "PRIORITY"}
        };
        mFilterView.addGroupCustomDefaultChecked(
                sortByRedArray, ProjectFilters.getInstance().getSortIndex());
    }

    private void loadMoreData() {
        // Reuses the request from getProjects, so paging keeps the filters, keywords and sort it
        // was built with. Its start index was advanced when the previous page arrived.
        spiceManager.execute(pagedProjectsRequest, new ProjectsRequestListener());
    }

    private void getProjects(CalendarViewRequestHolder requestHolder) {
        // Marked as loading here as well, so scrolling during the first load does not start
        // loadMoreData.
        isLoading = true;
        // Replaces the previous request, so later pages come from the newest filters and keywords.
        pagedProjectsRequest = new CalendarViewsPagedRequest(requestHolder, latch);

        // The listener created here captures this request in mRequest when it is constructed, so
        // the start index it advances belongs to this request.
        spiceManager.execute(pagedProjectsRequest,
                new ProjectsRequestListener());
    }

    private void addCards(List<CalendarView> projects) {
        for (CalendarView cardObject : projects) {
            // SparseArray.get returns null for a missing key, so a card whose priority was not
            // loaded gets a null priority object.
            EntryCustomStage priority = mPriorities.get(cardObject.getPriority());
            cardObject.setPriorityObject(priority);

            // When the applied group ID isn't loaded, e.g. the stage group lookup has not finished
            // or failed, the card is added with no project stage.
            ProjectStageGroup psg = mPSGs.get(cardObject.getpSGApplied());
            if (psg != null) {
                EntryCustomStage projectStage = psg.getStage(cardObject.getpSGStage());
                cardObject.setProjectStage(projectStage);
            }

            mCardArrayAdapter.add(cardObject);
        }
    }


    /**
     * *************************
     * ****** LISTENERS ********
     * *************************
     */

    @Override
    public void onTitleClicked(int projectId) {
        // Replaces the list in content_frame and adds the step to the back stack, so Back returns
        // to this list.
        Fragment projectFragment = ViewProjectFragment.newInstance(projectId);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, projectFragment)
                .addToBackStack(null)
                .commit();
    }


    @Override
    public void onAddClicked(int entryId, EntrySearchResponse search, LeadResponse lead, Entity entitySearch) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any dialog already shown under the "dialog" tag is removed in the same transaction
        // before the new one is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        GridViewDialogFragment.newInstance(search, entitySearch).show(ft, "dialog");
    }


    @Override
    public void onEditClicked(int projectId) {
        // Opens the same activity as the add menu item, but with this project's id as the key.
        launchAddEditActivity(projectId);
    }


    /**
     * *************************
     * ******** Utils **********
     * *************************
     */
    private void launchAddEditActivity(int projectId) {
        Intent i = new Intent(getActivity(), ProjectAddEditActivity.class);
        // The id travels under the "primary_key" extra, and the result comes back under
        // REQUEST_EDIT_ITEM.
        i.putExtra("primary_key", projectId);
        startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
    }


    /**
     * *************************
     * ********** Inner ********
     * *****  Listeners  *******
     * *************************
     */
    public final class ListCustomStageRequestListener
            implements RequestListener<EntryCustomStage.List> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // Counting down on failure as well keeps the latch from staying at a non-zero count.
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(EntryCustomStage.List priorities) {
            int count = priorities.size();
            for(int i = 0 ; i < count; i++) {
                EntryCustomStage priority = priorities.get(i);
                // An entry with a repeated value replaces the earlier one in the array.
                mPriorities.put(priority.getValue(), priority);
            }

            latch.countDown();
        }
    }

    private class PSGRequestListener implements RequestListener<ProjectStageGroup.List> {
        @Override
        public void onRequestFailure(SpiceException e) {
            latch.countDown();
        }

        @Override
        public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
            for (ProjectStageGroup psg : projectStageGroups) {
                // A group whose ID is 0 replaces the empty default group seeded in onCreate.
                mPSGs.put(psg.getID(), psg);
            }
            latch.countDown();
        }
    }

    private class ProjectsRequestListener extends BasePendingRequestListener<PagedCalendarViewResponse> {
        /**
         * Captured when the listener is built, so a newer request created later by getProjects is
         * not advanced by this listener.
         */
        private final CalendarViewsPagedRequest mRequest = pagedProjectsRequest;

        public ProjectsRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError error) {
            // hasMoreItems is left as it was, so a later scroll can retry the failed page.
            isLoading = false;
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }
        }

        @Override
        public void onRequestSuccess(PagedCalendarViewResponse pagedResponse) {
            // Clearing here rather than when the refresh starts keeps the old cards on screen
            // during the swipe refresh.
            if (mIsRefreshData) {
                mSwipeLayout.setRefreshing(false);
                mCardArrayAdapter.clear();
                mIsRefreshData = false;
            }

            List<CalendarView> projects = new ArrayList<>();
            // Top-level entries (parent 0) are kept. Child entries are kept only when their
            // ancestor is not a project, and child entries with no ancestor are dropped. Each
            // dropped entry is counted.
            if (pagedResponse.getRecordCount() > 0) {
                for (Object result : pagedResponse.getResults()) {
                    CalendarView projectResponse = (CalendarView) result;
                    if (projectResponse.getEntryIDParent() == 0) {
                        projects.add(projectResponse);
                    } else if (projectResponse.getAncestor() != null) {
                        if (projectResponse.getAncestor().getType() != ECalendarDataType.Project.getType()) {
                            projects.add(projectResponse);
                        } else {
                            countItemsRemovedThroughFilter++;
                        }
                    } else {
                        countItemsRemovedThroughFilter++;
                    }
                }
            }

            addCards(projects);
            long endTime = System.currentTimeMillis();
            // With 50 records on the server and 3 entries dropped so far, the adapter is told the
            // list has 47 items.
            mCardArrayAdapter.setServerListSize(pagedResponse.getRecordCount() - countItemsRemovedThroughFilter);
            isLoading = false;
            // E.g. endIndex 20 of 50 records sets hasMoreItems to true and advances the captured
            // request, so the next loadMoreData fetches the following page.
            hasMoreItems = (pagedResponse.getEndIndex() < pagedResponse.getRecordCount());
            if (hasMoreItems) {
                mRequest.incrementStartIndex();
            }
        }
    }
}
