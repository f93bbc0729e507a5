/*
 * Shows the user's tasks as a paged list of cards, with a right-hand drawer of filters and actions
 * to open, edit, add or attach items. Each load fires two lookup requests, for priority stages and
 * for project stage groups, and then a paged calendar-view request built from the drawer's filter
 * values; all three share one latch that the lookups count down. Returned entries get their
 * priority and project stage from the two lookup maps before being added to the adapter. Scrolling
 * near the end re-sends the same request at its next start index. A response is ignored once a
 * newer request has replaced it.
 */
package com.weldenix.activity.controllers.tasks;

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

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PagedAdapter;
import com.weldenix.activity.adapters.inflaters.CardInflater;
import com.weldenix.activity.adapters.inflaters.TaskCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.tasks.edit.TaskAddEditActivity;
import com.weldenix.activity.controllers.tasks.view.ViewTaskFragment;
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
import com.weldenix.activity.presentation.models.filterstate.TaskFilters;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.FiltersView;
import com.weldenix.activity.widgets.GridViewDialogFragment;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class TasksFragment extends BaseModuleListFragment implements CardInflater.OnAddEntryCardListener {
  private static final String TAG = TasksFragment.class.getSimpleName();

  /**
   * Created once in onStart and reused across restarts unless mShouldReload is set; it is only
   * rebuilt there.
   */
  private PagedAdapter<CalendarView> mCardArrayAdapter;
  /**
   * Priority stages keyed by EntryCustomStage.getValue(), matched against
   * CalendarView.getPriority() in addCards.
   */
  private SparseArray<EntryCustomStage> mPriorities;
  /**
   * Project stage groups keyed by ID; key 0 holds an empty group from onCreate until a server
   * group with ID 0 replaces it.
   */
  private SparseArray<ProjectStageGroup> mPSGs;
  private FiltersView mFilterView;
  private DrawerLayout mDrawerLayout;
  /**
   * Recreated with a count of two on every performRequests call; each lookup listener counts it
   * down once, on success or failure.
   */
  private CountDownLatch latch;
  /**
   * True while a page request is in flight, so the endless-scroll callback does not send the same
   * page twice.
   */
  private boolean isLoading = false;
  /**
   * Set from the last response: true while its end index is below the server's record count.
   */
  private boolean hasMoreItems = false;
  /**
   * Set by a swipe refresh when the network is up; the next response clears the old cards and
   * stops the spinner, so the list stays visible until new data arrives.
   */
  private boolean mIsRefreshData;
  /**
   * The request whose responses are accepted; listeners compare against it to drop replies to
   * earlier requests.
   */
  protected CalendarViewsPagedRequest mPagedCalendarViewsRequest;

  @Override protected int getTitleResId() {
    return R.string.tasks;
  }

  @Override protected int getIconResId() {
    return R.drawable.ic_menu_tasks;
  }

  @Override protected int getColorResId() {
    return R.color.orange_primary;
  }

  @Override protected void refreshDataViewSwipe() {
    // With no network no response will ever arrive to stop the spinner, so it is stopped here.
    mIsRefreshData = NetworkUtils.isNetworkAvailable(getActivity());
    // The list is not cleared here; clearing waits for the response because mIsRefreshData is set.
    refreshData(false);
    if (!mIsRefreshData) mSwipeLayout.setRefreshing(false);
  }

  @Override protected int getNavDrawerPosition() {
    return 8;
  }

  private void refreshData(boolean clearListBeforeRefresh) {
    if (NetworkUtils.isNetworkAvailable(getActivity())) {
      // Applying filters passes true, so the old cards vanish at once instead of mixing with
      // results for the new filters.
      if (clearListBeforeRefresh) mCardArrayAdapter.clear();
      // The drawer's close callback runs after the close animation, by which time performRequests
      // has already saved the new filter values, so the applied selection is kept.
      mDrawerLayout.closeDrawer(GravityCompat.END);
      performRequests();
    } else {
      Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    mPriorities = new SparseArray<>();
    mPSGs = new SparseArray<>();
    // Entries whose applied group is 0 find this empty group instead of null.
    mPSGs.put(0, new ProjectStageGroup());
  }

  @Override public void onStart() {
    super.onStart();
    // A fresh adapter means a fresh first page, so the data requests are only sent on this path.
    if (mCardArrayAdapter == null || mShouldReload) {
      mShouldReload = false;
      TaskCardInflater taskCardInflater = new TaskCardInflater(true, false, spiceManager);
      String emptyMessage = String.format(getResources().getString(R.string.main_module_empty), getString(R.string.tasks));
      mCardArrayAdapter = new PagedAdapter<>(getActivity(), taskCardInflater, emptyMessage);
      taskCardInflater.setCardListener(this);
      taskCardInflater.setAttachmentClickListener(this);
      performRequests();
    }
    // Runs on every start so a reused adapter is attached to the list view again.
    listView.setAdapter(mCardArrayAdapter);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.module_list_add_filter, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.add:
        // Zero as the primary key means a new task; onEditClicked passes a card's id instead.
        launchAddEditActivity(0);
        result = true;
        break;
      case R.id.filter:
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.END);
        if (drawerOpen) {
          mDrawerLayout.closeDrawer(GravityCompat.END);
        } else {
          mDrawerLayout.openDrawer(GravityCompat.END);
        }
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Any result comes back through startActivityForResult under Constants.REQUEST_EDIT_ITEM.
   */
  private void launchAddEditActivity(int id) {
    Intent intent = new Intent(getActivity(), TaskAddEditActivity.class);
    intent.putExtra("primary_key", id);
    startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
  }

  private void performRequests() {
    // Both lookup listeners count down this latch, which is also passed to the paged request in
    // getEntries.
    latch = new CountDownLatch(2);
    EntryCustomStageRequest priorityRequest = new EntryCustomStageRequest("Priority");
    spiceManager.execute(priorityRequest, priorityRequest.getCacheKey(), priorityRequest.getCacheDuration(), new ListCustomStageRequestListener());
    ProjectStageGroupRequest psgRequest = new ProjectStageGroupRequest();
    spiceManager.execute(psgRequest, psgRequest.getCacheKey(), psgRequest.getCacheDuration(), new PSGRequestListener());
    // Building the holder also writes the current filter values to TaskFilters and to preferences.
    getEntries(createCalendarViewRequestHolder());
  }

  /**
   * Saved indexes default to whatever TaskFilters already holds, so a missing key leaves that
   * value unchanged.
   */
  private void readPreferences() {
    TaskFilters filters = TaskFilters.getInstance();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    int period = preferences.getInt("task_filter_period", filters.getPeriodIndex());
    int active = preferences.getInt("task_filter_active", filters.getActiveIndex());
    int sort = preferences.getInt("task_filter_sort", filters.getSortIndex());
    int sort_order = preferences.getInt("task_filter_sort_order", filters.getSortOrderIndex());
    filters.setPeriodIndex(period);
    filters.setActiveIndex(active);
    filters.setSortIndex(sort);
    filters.setSortOrderIndex(sort_order);
  }

  /**
   * Uses the same four keys as readPreferences; apply() writes asynchronously.
   */
  private void writePreferences() {
    TaskFilters filters = TaskFilters.getInstance();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt("task_filter_period", filters.getPeriodIndex());
    editor.putInt("task_filter_active", filters.getActiveIndex());
    editor.putInt("task_filter_sort", filters.getSortIndex());
    editor.putInt("task_filter_sort_order", filters.getSortOrderIndex());
    editor.apply();
  }

  @Override protected void initUI() {
    setStatusBarColor(R.color.orange_darker);
    // Must come before initFilterContent, which checks each group's option from the TaskFilters
    // indexes loaded here.
    readPreferences();
    mDrawerLayout = (DrawerLayout) getView().findViewById(R.id.right_drawer_layout);
    mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
      @Override public void onDrawerSlide(View drawerView, float slideOffset) {
      }

      @Override public void onDrawerOpened(View drawerView) {
      }

      // Puts the drawer back to the last applied filter indexes, discarding selections that were
      // changed but not applied.
      @Override public void onDrawerClosed(View drawerView) {
        if (mFilterView != null) {
          mFilterView.setValue("period", TaskFilters.getInstance().getPeriodIndex());
          mFilterView.setValue("active", TaskFilters.getInstance().getActiveIndex());
          mFilterView.setValue("sort", TaskFilters.getInstance().getSortIndex());
          mFilterView.setValue("sort-order", TaskFilters.getInstance().getSortOrderIndex());
        }
      }

      @Override public void onDrawerStateChanged(int newState) {
      }
    });
    listView = (ListView) getView().findViewById(R.id.list);
    // The empty header and footer views give the list blank rows at its top and bottom.
    listView.addHeaderView(new View(getActivity()));
    listView.addFooterView(new View(getActivity()));
    listView.setOnScrollListener(new EndlessScrollListener() {
      @Override public void onLoadMore() {
        // Ignores scroll events while a page is loading or after the last page.
        if (!isLoading && hasMoreItems) {
          isLoading = true;
          loadMoreData();
        }
      }
    });
    mFilterView = (FiltersView) getView().findViewById(R.id.filter_view);
    initFilterContent();
    mFilterView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {
      @Override public void onApplyClicked(String word, HashMap<String, String> hashMap) {
        // Passing true clears the list, then rebuilds the request from the drawer's current
        // values.
        refreshData(true);
      }
    });
  }

  public CalendarViewRequestHolder createCalendarViewRequestHolder() {
    CalendarViewRequestHolder requestHolder = new CalendarViewRequestHolder(Constants.RESPONSE_SIZE_DEFAULT, ECalendarDataType.ToDo.getType());
    requestHolder.setEntryIDParent(0);
    requestHolder.setEntityIDMemberOrOwner(mEntityId);
    requestHolder.setSearchKeywords(mFilterView.getSearchWord());
    // The holder gets the search word plus whatever fields setFilterValues sets from the map.
    setFilterValues(requestHolder, mFilterView.getFilterValues());
    HashMap<String, String> filters = mFilterView.getFilterValues();
    TaskFilters instance = TaskFilters.getInstance();
    // Copies the chosen values into the TaskFilters singleton and persists them, so the same
    // filters are restored next time.
    instance.setValues(filters);
    writePreferences();
    return requestHolder;
  }

  /**
   * Keys and values must match the ids in initFilterContent; an unknown key or value leaves that
   * field at the holder's default.
   */
  private void setFilterValues(CalendarViewRequestHolder requestHolder, HashMap<String, String> filterValues) {
    Set<String> set = filterValues.keySet();
    Iterator<String> iterator = set.iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      String value = filterValues.get(key);
      if (key.equals("period")) {
        // For example, "period-week" becomes period 3; "period-any" through "period-year" map to 2
        // through 5 in order.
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
        } else if (value.equals("sort-due")) {
          requestHolder.setSort(ESort.Due.getValue());
        } else if (value.equals("sort-start")) {
          requestHolder.setSort(ESort.Start.getValue());
        }
      } else if (key.equals("sort-order")) {
        if (value.equals("sort-desc")) {
          requestHolder.setSortAsc(false);
        } else if (value.equals("sort-asc")) {
          requestHolder.setSortAsc(true);
        }
      }
    }
  }

  public void initFilterContent() {
    // In each array the first row is the group key and header and the rest are option ids and
    // labels; the ids are what setFilterValues compares against.
    String[][] period = {{"period", "PERIOD"}, {"period-any", "ANY TIME"}, {"period-week", "PAST WEEK"},
      {"period-month", "PAST MONTH"}, {"period-year", "PAST YEAR"}};
    mFilterView.addGroupCustomDefaultChecked(period, TaskFilters.getInstance().getPeriodIndex());
    String[][] active = {{"active", "ACTIVE/INACTIVE"}, {"active-all", "ALL ITEMS"}, {"active-only", "ONLY ACTIVE ITEMS"},
      {"active-inactive", "ONLY INACTIVE ITEMS"}, {"active-updated", "ONLY NEW UPDATED ITEMS"}};
    mFilterView.addGroupCustomDefaultChecked(active, TaskFilters.getInstance().getActiveIndex());
    String[][] sort = {{"sort", "SORT BY"}, {"sort-date", "LAST MODIFIED"}, {"sort-priority", "PRIORITY"},
      {"sort-due", "DEADLINE"}, {"sort-start", "START DATE"}};
    mFilterView.addGroupCustomDefaultChecked(sort, TaskFilters.getInstance().getSortIndex());
    String[][] sortAsc = {{"sort-order", "SORT ORDER"}, {"sort-desc", "DESCENDING"}, {"sort-asc", "ASCENDING"}};
    mFilterView.addGroupCustomDefaultChecked(sortAsc, TaskFilters.getInstance().getSortOrderIndex());
  }

  /**
   * Sends the existing request, advanced to the next page when the previous page arrived, keeping
   * the filters it was built with rather than reading the drawer again.
   */
  private void loadMoreData() {
    // Re-sending the same object means the new listener captures it too, so its reply is accepted
    // unless a refresh has replaced the request since.
    spiceManager.execute(mPagedCalendarViewsRequest, mPagedCalendarViewsRequest.getCacheKey(), -1L, new CalendarViewsRequestListener());
  }

  private void getEntries(CalendarViewRequestHolder request) {
    // Set here as well as in onLoadMore so scrolling cannot send a page request while the first
    // page is loading.
    isLoading = true;
    mPagedCalendarViewsRequest = new CalendarViewsPagedRequest(request, latch);
    // The listener is built after the field is assigned, so it captures this request as current.
    spiceManager.execute(mPagedCalendarViewsRequest, new CalendarViewsRequestListener());
  }

  private void addCards(List<CalendarView> calendarViews) {
    for (CalendarView entry : calendarViews) {
      // Sets appropriate custom stage and priority objects
      EntryCustomStage priority;
      // If no priority stage has this value, for instance when the priority lookup failed, the
      // entry gets null.
      priority = mPriorities.get(entry.getPriority());
      entry.setPriorityObject(priority);
      // A missing group leaves the entry's project stage unset.
      ProjectStageGroup psg = mPSGs.get(entry.getpSGApplied());
      if (psg != null) {
        EntryCustomStage projStage = psg.getStage(entry.getpSGStage());
        entry.setProjectStage(projStage);
      }
      // Add card to the adapter
      mCardArrayAdapter.add(entry);
    }
  }

  @Override public void onTitleClicked(int id) {
    Fragment fragment = ViewTaskFragment.newInstance(id, null);
    // Insert the fragment by replacing any existing fragment
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    // Added to the back stack so Back returns to the task list.
    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
  }

  @Override public void onAddClicked(int id, EntrySearchResponse entry, LeadResponse lead, Entity entity) {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    // Removes any dialog shown under the same tag before a new one is shown, so only one exists at
    // a time.
    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    GridViewDialogFragment dialogFragment = GridViewDialogFragment.newInstance(entry, lead, entity);
    dialogFragment.show(ft, "dialog");
  }

  @Override public void onEditClicked(int id) {
    launchAddEditActivity(id);
  }

  /**
   * Fills mPSGs from the project stage group lookup; a later group with the same ID overwrites an
   * earlier one.
   */
  private class PSGRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {

    public PSGRequestListener() {
      super(TasksFragment.this.getActivity());
    }

    @Override protected void onRequestFailure(NetworkError networkError) {
      // Counted down on failure too, so the latch still reaches zero when a lookup fails.
      latch.countDown();
    }

    @Override public void onRequestSuccess(ProjectStageGroup.List entries) {
      for (ProjectStageGroup entry : entries) {
        mPSGs.put(entry.getID(), entry);
      }
      latch.countDown();
    }
  }

  /**
   * Fills mPriorities from the "Priority" stage list; duplicate values keep the last stage seen.
   */
  public final class ListCustomStageRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {

    public ListCustomStageRequestListener() {
      super(TasksFragment.this.getActivity());
    }

    @Override protected void onRequestFailure(NetworkError networkError) {
      latch.countDown();
    }

    @Override public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
      for (EntryCustomStage entry : entryCustomStages) {
        mPriorities.put(entry.getValue(), entry);
      }
      latch.countDown();
    }
  }

  /**
   * Handles both first-page and later-page responses for the request that was current when the
   * listener was built.
   */
  private class CalendarViewsRequestListener extends BasePendingRequestListener<PagedCalendarViewResponse> {

    private final CalendarViewsPagedRequest mRequest = mPagedCalendarViewsRequest;

    public CalendarViewsRequestListener() {
      super(TasksFragment.this.getActivity());
    }

    @Override protected void onRequestFailure(NetworkError networkError) {
      // A reply to a request that a refresh has since replaced is dropped without touching the
      // list or the loading flag.
      if (mRequest != mPagedCalendarViewsRequest) return;
      isLoading = false;
      if (mIsRefreshData) {
        mSwipeLayout.setRefreshing(false);
        // A failed swipe refresh leaves the list empty rather than showing the old cards.
        mCardArrayAdapter.clear();
        mIsRefreshData = false;
      }
    }

    @Override public void onRequestSuccess(final PagedCalendarViewResponse pagedResponse) {
      if (mRequest != mPagedCalendarViewsRequest) return;
      if (mIsRefreshData) {
        mSwipeLayout.setRefreshing(false);
        mCardArrayAdapter.clear();
        mIsRefreshData = false;
      }
      // The adapter receives the server's total record count, even when the page is empty.
      mCardArrayAdapter.setServerListSize(pagedResponse.getRecordCount());
      if (pagedResponse.getRecordCount() > 0)
        addCards(pagedResponse.getResults());
      isLoading = false;
      // For example, with 45 records and an end index of 20 there are more items, so the next
      // scroll sends the request from the following start index; at an end index of 45 paging
      // stops.
      hasMoreItems = (pagedResponse.getEndIndex() < pagedResponse.getRecordCount());
      // The shared request object is advanced in place, which is what loadMoreData re-sends.
      if (hasMoreItems) mRequest.incrementStartIndex();
    }
  }

}
