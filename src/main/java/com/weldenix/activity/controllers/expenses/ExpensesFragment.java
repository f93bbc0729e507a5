/*
 * Shows the user's expenses as a paged, endlessly scrolling list of cards, and lets them open,
 * edit or add an expense. Each full load first asks for the priority stages and the project stage
 * groups, which are cached requests. It then asks for the first page of expense entries, sharing a
 * two-count latch that the two lookup listeners count down. As each page arrives, addCards
 * attaches the matching priority and project stage objects to every entry before adding it to the
 * adapter. The isLoading and hasMoreItems flags decide whether scrolling to the end fetches
 * another page, while mIsRefreshData makes the next response replace the list rather than extend
 * it.
 */
package com.weldenix.activity.controllers.expenses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PagedAdapter;
import com.weldenix.activity.adapters.inflaters.CardInflater;
import com.weldenix.activity.adapters.inflaters.ExpenseCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.expenses.edit.ExpenseAddEditActivity;
import com.weldenix.activity.controllers.expenses.view.ViewExpenseFragment;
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
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.GridViewDialogFragment;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ExpensesFragment extends BaseModuleListFragment implements CardInflater.ExpenseCardListener {
	public static final int REQUEST_EDIT = 1;

	private static final String TAG = ExpensesFragment.class.getSimpleName();

	/**
	 * Recreated with a count of two by every performRequests call and passed to the paged entries
	 * request. Each lookup listener counts it down once, whether its request succeeds or fails.
	 */
	private CountDownLatch latch;

	int countItemsRemovedThroughFilter = 0;

	// Used to make sure only one request is sent at a time
	private boolean isLoading = false;
	// Flag to know when to allow user to scroll more
	private boolean hasMoreItems = false;

	/**
	 * Built once in onStart, or again when mShouldReload is set, and kept across view recreation
	 * so that loaded pages survive.
	 */
	private PagedAdapter<CalendarView> mCardArrayAdapter;
	/**
	 * Holds the paging position between pages: loadMoreData re-executes this same object after the
	 * success listener has advanced its start index.
	 */
	protected CalendarViewsPagedRequest mPagedCalendarViewsRequest;

	/**
	 * Priority stages keyed by their value, filled by ListCustomStageRequestListener. A priority
	 * with no matching key resolves to null in addCards.
	 */
	private SparseArray<EntryCustomStage> mPriorities;
	/**
	 * Project stage groups keyed by group ID, filled by PSGRequestListener. A group whose ID is 0
	 * replaces the empty group seeded in onCreate.
	 */
	private SparseArray<ProjectStageGroup> mPSGs;

	// True if refresher is happening
	private boolean mIsRefreshData;

	@Override
	protected int getTitleResId() {
		return R.string.expenses;
	}

	@Override
	protected int getIconResId() {
		return R.drawable.ic_menu_expenses;
	}

	@Override
	protected int getColorResId() {
		return R.color.finances_primary;
	}

	@Override
	protected void refreshDataViewSwipe() {
		// Set before the request goes out so the response listener knows to clear the old cards
		// and stop the swipe spinner.
		mIsRefreshData = true;
		this.refreshData(false);
	}

	@Override
	protected int getNavDrawerPosition() {
		return 10;
	}

	/**
	 * The swipe refresh passes false, so the current cards stay visible until a response arrives;
	 * the listener clears them only then.
	 */
	private void refreshData(boolean clearListBeforeRefresh) {
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			// Get data from the network
			if (clearListBeforeRefresh) {
				mCardArrayAdapter.clear();
			}
			this.performRequests();
		} else {
			Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
			// Offline, no request is sent, so the spinner and the refresh flag are reset here;
			// otherwise they would stay set until a later response.
			mSwipeLayout.setRefreshing(false);
			mIsRefreshData = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		mPriorities = new SparseArray<EntryCustomStage>();
		mPSGs = new SparseArray<ProjectStageGroup>();
		// Seeds key 0 so entries with no stage group still resolve. addCards leaves the project
		// stage null when a pSGApplied value is not a key here.
		mPSGs.put(0, new ProjectStageGroup());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.module_list_no_filter, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter and its inflater are rebuilt only on the first start or after a reload is
		// requested; later starts reuse the loaded cards.
		if (null == mCardArrayAdapter || mShouldReload) {
			mShouldReload = false;
			ExpenseCardInflater cardInflater = new ExpenseCardInflater(true, false, spiceManager);
			
			String emptyMessage = String.format(getResources().getString(R.string.main_module_empty), getString(R.string.expenses));
			mCardArrayAdapter = new PagedAdapter<CalendarView>(this.getActivity(), cardInflater, emptyMessage);
			
			cardInflater.setCardListener(this);
			cardInflater.setAttachmentClickListener(this);

			// Get data from the network
			this.performRequests();

		}
		// Runs on every start, because listView may be a fresh view that needs the existing
		// adapter attached again. It relies on listView already being assigned, as initUI does.
		listView.setAdapter(mCardArrayAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.module_list_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case R.id.add:
			// An id of 0 opens the add/edit screen for a new expense rather than an existing one.
			launchAddEditActivity(0);
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	private void launchAddEditActivity(int id) {
		Intent i = new Intent(getActivity(), ExpenseAddEditActivity.class);
		// The activity reads the expense to edit from the "primary_key" extra; 0 is used for a new
		// one.
		i.putExtra("primary_key", id);

		this.startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
	}

	private void performRequests() {
		// The latch must exist before both lookup requests are queued and before getEntries reads
		// the field. Otherwise a listener or the entries request would see the previous latch.
		latch = new CountDownLatch(2);
		
		// Get priority list from cache
		EntryCustomStageRequest entryCustomStageRequest = new EntryCustomStageRequest("Priority");
		spiceManager.execute(entryCustomStageRequest, entryCustomStageRequest.getCacheKey(),
				entryCustomStageRequest.getCacheDuration(), new ListCustomStageRequestListener());

		ProjectStageGroupRequest projectStageGroupRequest = new ProjectStageGroupRequest();
		spiceManager.execute(projectStageGroupRequest, projectStageGroupRequest.getCacheKey(),
				projectStageGroupRequest.getCacheDuration(), new PSGRequestListener());

		// Always starts from a fresh holder, so a full reload begins at the first page with the
		// default page size.
		CalendarViewRequestHolder requestHolder = this.createCalendarViewRequestHolder();
		this.getEntries(requestHolder);
	}

	@Override
	protected void initUI() {
		setStatusBarColor(R.color.finances_darker);
		listView = (ListView) getView().findViewById(R.id.list);
		
		// The empty header and footer views pad the card list at both ends.
		listView.addHeaderView(new View(getActivity()));
		listView.addFooterView(new View(getActivity()));
		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore() {

				// When user reaches end of list
				if (!isLoading && hasMoreItems) {
					isLoading = true;
					loadMoreData();
				}
			}
		});
	}

	public CalendarViewRequestHolder createCalendarViewRequestHolder() {
		// Requests Disbursement entries with the default page size, which are the expense records
		// this screen lists.
		CalendarViewRequestHolder requestHolder = new CalendarViewRequestHolder(Constants.RESPONSE_SIZE_DEFAULT,
				ECalendarDataType.Disbursement.getType());

		// Parent 0 and the current entity as member or owner keep the list to this entity's
		// top-level expenses.
		requestHolder.setEntryIDParent(0);
		requestHolder.setEntityIDMemberOrOwner(mEntityId);

		return requestHolder;
	}

	private void setFilterValues(CalendarViewRequestHolder requestHolder, HashMap<String, String> filterValues) {
		// Iterate over active filter values
		Set<String> keys = filterValues.keySet();

		for (String key : keys) {
			String value = filterValues.get(key);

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

	private void loadMoreData() {
		// Reuses the existing request with its filters, advanced by one page after the last page
		// arrived. The latch is not recreated here.
		spiceManager.execute(mPagedCalendarViewsRequest,
				new ExpensesRequestListener());
	}

	private void getEntries(CalendarViewRequestHolder request) {
		// Set loading flag
		this.isLoading = true;

		mPagedCalendarViewsRequest = new CalendarViewsPagedRequest(request, latch);
		// Asks the server to include each entry's parent object along with the entry.
		mPagedCalendarViewsRequest.setRetrieveParentObject();
		spiceManager.execute(mPagedCalendarViewsRequest, new ExpensesRequestListener());
	}

	private void addCards(List<CalendarView> calendarViews) {
		for (CalendarView entry : calendarViews) {
			mPrefs.getString("pref_url", "");

			// SparseArray.get returns null for a missing key, so an entry whose priority or stage
			// group never loaded still gets a card, just with a null priority or stage.
			EntryCustomStage priority = mPriorities.get(entry.getPriority());
			ProjectStageGroup psg = mPSGs.get(entry.getpSGApplied());
			// The stage is looked up inside the entry's applied group; with no group found, the
			// stage stays null.
			EntryCustomStage projStage = psg == null ? null : psg.getStage(entry.getpSGStage());

			entry.setPriorityObject(priority);
			entry.setProjectStage(projStage);
			mCardArrayAdapter.add(entry);
		}
	}

	@Override
	public void onTitleClicked(int id) {
		// Replaces the main content with the expense detail and adds it to the back stack, so Back
		// returns to this list.
		Fragment fragment = ViewExpenseFragment.newInstance(id, null);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onAddClicked(int id, EntrySearchResponse entry, LeadResponse lead, Entity entity) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    // Any dialog already shown under the "dialog" tag is removed in the same transaction, so
	    // only one is open at a time.
	    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    // Adding the transaction to the back stack lets Back dismiss the dialog.
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    GridViewDialogFragment newFragment = GridViewDialogFragment.newInstance(entry);
	    newFragment.show(ft, "dialog");
	}

	@Override
	public void onEditClicked(int id) {
		// Same path as the add menu item, but with the expense's id so the screen opens that
		// record for editing.
		this.launchAddEditActivity(id);
	}

	@Override
	public void onExpenseClicked(int id, String dateLastModifiedString) {
		// Same navigation as onTitleClicked: the detail fragment replaces the list and Back
		// returns to it.
		Fragment fragment = ViewExpenseFragment.newInstance(id, null);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	// ##############################################################################################
	// # Custom Listeners
	// ##############################################################################################

	private class ExpensesRequestListener extends BasePendingRequestListener<PagedCalendarViewResponse> {
		public ExpensesRequestListener() {
			super(ExpensesFragment.this.getActivity());
		}

		@Override
		protected void onRequestFailure(NetworkError spiceException) {
			// Re-enable loading
			ExpensesFragment.this.isLoading = false;
			// Stop refreshing too
			if (mIsRefreshData) {
				mSwipeLayout.setRefreshing(false);
				// On a failed refresh the list is cleared too, so the screen shows the empty state
				// rather than stale cards.
				mCardArrayAdapter.clear();
				mIsRefreshData = false;
			}
		}

		@Override
		public void onRequestSuccess(PagedCalendarViewResponse pagedResponse) {
			// NOTE: We'll now know how many records the server holds, including the filter.
			if (mIsRefreshData) {
				mSwipeLayout.setRefreshing(false);
				// Clearing happens before this page is added, so a refreshed list holds only the
				// new first page.
				mCardArrayAdapter.clear();
				mIsRefreshData = false;
			}
			
			// The adapter is told the server's total, less countItemsRemovedThroughFilter, so it
			// can compare this with the cards it already holds.
			mCardArrayAdapter.setServerListSize(pagedResponse.getRecordCount() - countItemsRemovedThroughFilter);

			if (pagedResponse.getRecordCount() > 0) {
				// There are results here
				ExpensesFragment.this.addCards(pagedResponse.getResults());
			}
			ExpensesFragment.this.isLoading = false;
			// More pages remain while the end index is below the server's record count
			ExpensesFragment.this.hasMoreItems = pagedResponse.getEndIndex() < pagedResponse.getRecordCount();
			// The start index moves on only once a page has arrived, so a failed page is asked for
			// again.
			if (ExpensesFragment.this.hasMoreItems) {
				mPagedCalendarViewsRequest.incrementStartIndex();
			}
		}
	}

	private class PSGRequestListener extends BasePendingRequestListener<ProjectStageGroup.List> {
		public PSGRequestListener() {
			super(ExpensesFragment.this.getActivity());
		}

		@Override
		protected void onRequestFailure(NetworkError spiceException) {
			// Counted down even on failure, so the latch still reaches zero when a lookup fails.
			latch.countDown();
		}

		@Override
		public void onRequestSuccess(ProjectStageGroup.List projectStageGroups) {
			for (ProjectStageGroup psg : projectStageGroups) {
				// Later groups with the same ID overwrite earlier ones, including the seeded group
				// 0.
				mPSGs.put(psg.getID(), psg);
			}
			latch.countDown();
		}
	}

	public final class ListCustomStageRequestListener extends BasePendingRequestListener<EntryCustomStage.List> {
		public ListCustomStageRequestListener() {
			super(ExpensesFragment.this.getActivity());
		}

		@Override
		protected void onRequestFailure(NetworkError spiceException) {
			// As with the stage groups, a failed priority lookup still counts the latch down so it
			// reaches zero.
			latch.countDown();
		}

		@Override
		public void onRequestSuccess(EntryCustomStage.List entryCustomStages) {
			for (EntryCustomStage stage : entryCustomStages) {
				// Keyed by the stage's value, because addCards looks up each entry's priority
				// number directly.
				mPriorities.put(stage.getValue(), stage);
			}
			latch.countDown();
		}
	}

}
