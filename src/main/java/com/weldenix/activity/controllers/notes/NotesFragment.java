/*
 * Shows notes as cards in a list that fills from the server one page at a time. onStart builds the
 * card adapter and sends the first page request through spiceManager with a
 * ProjectsRequestListener, which adds the returned cards and, if records remain, advances the same
 * request's start index so the endless scroll listener can resend it for the next page. The
 * isLoading and hasMoreItems fields are shared by the scroll listener and the response listener:
 * scrolling starts no page load while one is pending, and stops once the last page has arrived. A
 * pull-to-refresh sets mIsRefreshData so the next response clears the list before adding cards,
 * and the add menu and card buttons open add/edit screens for a result.
 */
package com.weldenix.activity.controllers.notes;

import android.content.Intent;
import android.os.Bundle;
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
import com.weldenix.activity.adapters.inflaters.NoteCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.NoteAddEditActivity;
import com.weldenix.activity.controllers.discussions.DiscussionAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Receives card button clicks as the NoteCardListener that onStart registers on the
 * NoteCardInflater.
 */
public class NotesFragment extends BaseModuleListFragment implements
		CardInflater.NoteCardListener {

	private static final String TAG = "NotesFragment";

	/**
	 * Holds the loaded cards; it is kept across restarts and rebuilt only on the first start or
	 * when mShouldReload is set.
	 */
	private PagedAdapter<CalendarView> mCardArrayAdapter;
	private CountDownLatch latch;
	/**
	 * True from sending a page request until its listener responds; the scroll listener loads no
	 * more while it is set.
	 */
	private boolean isLoading = false;
	/**
	 * Set by each successful response, true only when the page's end index is below the record
	 * count; a failed response leaves the previous value.
	 */
	private boolean hasMoreItems = false;
	/**
	 * Marks a user pull-to-refresh; the next response, success or failure, hides the spinner,
	 * clears the adapter and resets this flag.
	 */
	private boolean mIsRefreshData;
	/**
	 * The request behind the current listing; loadMoreData resends it, while each getProjects call
	 * replaces it with one built from a fresh holder.
	 */
	protected CalendarViewsPagedRequest mPagedCalendarViewsRequest;

	/**
	 * SparseArray.get returns null for keys never put, and addCards passes that null on as the
	 * card's priority object.
	 */
	private SparseArray<EntryCustomStage> mPriorities;
	private SparseArray<ProjectStageGroup> mPSGs;

	@Override
	protected int getTitleResId() {
		return R.string.notes;
	}

	@Override
	protected int getIconResId() {
		return R.drawable.ic_menu_notes;
	}

	@Override
	protected int getColorResId() {
		return R.color.bluelight_primary;
	}

	@Override
	protected void refreshDataViewSwipe() {
		// The flag is read by the listener when the response arrives; refreshData resets it when
		// no request can be sent. No clearing happens here.
		mIsRefreshData = true;
		this.refreshData(false);
	}

	@Override
	protected int getNavDrawerPosition() {
		return 5;
	}

	/**
	 * When clearListBeforeRefresh is false, as from the swipe, the old cards stay visible until
	 * the response listener clears them.
	 */
	private void refreshData(boolean clearListBeforeRefresh) {

		// Check if internet connection is available
		if (NetworkUtils.isNetworkAvailable(getActivity())) {

			if (clearListBeforeRefresh) {
				// Clear the adapter
				mCardArrayAdapter.clear();

			}

			// Refresh data from server
			this.performRequests();

		} else {

			// No request runs, so end the swipe refresh state here.
			mSwipeLayout.setRefreshing(false);
			mIsRefreshData = false;
			Toast.makeText(getActivity(), R.string.internet_connection_required,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Default Priority and PSG
		mPriorities = new SparseArray<EntryCustomStage>();

		mPSGs = new SparseArray<ProjectStageGroup>();
		// Only key 0 has a group, so addCards finds a stage group only for entries whose applied
		// group is 0; all others get a null stage.
		mPSGs.put(0, new ProjectStageGroup());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.module_list_no_filter, container,
				false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// On a plain restart the existing adapter and its cards are reused and no request is sent.
		if (mCardArrayAdapter == null || mShouldReload) {
			mShouldReload = false;
			CardInflater cardInflater = new NoteCardInflater(true, false,
					spiceManager);

			String emptyMessage = String.format(getResources().getString(
					R.string.main_module_empty), getString(R.string.notes));
			mCardArrayAdapter = new PagedAdapter<CalendarView>(getActivity(),
					cardInflater, emptyMessage);
			((NoteCardInflater) cardInflater).setCardListener(this);
			performRequests();

		}

		// Reattached on every start, including when the adapter was kept.
		listView.setAdapter(mCardArrayAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.module_list_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.add:
			// The add item passes 0 as primary_key, the same extra onEditClicked fills with a
			// card's id.
			launchAddEditActivity(0);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void launchAddEditActivity(int id) {
		final Intent intent = new Intent(getActivity(),
				NoteAddEditActivity.class);
		intent.putExtra("primary_key", id);
		startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
	}

	@Override
	protected void initUI() {

		setStatusBarColor(R.color.bluelight_darker);
		listView = (ListView) getView().findViewById(R.id.list);
		// The header and footer are empty views with no content of their own.
		listView.addHeaderView(new View(getActivity()));
		listView.addFooterView(new View(getActivity()));
		listView.setOnScrollListener(new EndlessScrollListener() {

			@Override
			public void onLoadMore() {

				// Both guards are needed: isLoading blocks a second request while one is pending,
				// and hasMoreItems stops paging after the last page.
				if (!isLoading && hasMoreItems) {

					isLoading = true;
					loadMoreData();
				}

			}
		});
	}

	private void performRequests() {
		// Each call builds a new holder and request, so paging restarts rather than continuing
		// from the last start index.
		CalendarViewRequestHolder holder = createCalendarViewRequestHolder();
		getProjects(holder);
	}

	public CalendarViewRequestHolder createCalendarViewRequestHolder() {

		CalendarViewRequestHolder holder = new CalendarViewRequestHolder(
				Constants.RESPONSE_SIZE_DEFAULT, ECalendarDataType.Notation.getType());
		holder.setEntryIDParent(0);
		holder.setEntityIDMemberOrOwner(this.mEntityId);
		return holder;
	}

	/**
	 * Maps filter keys to holder settings, for example key period with value period-week calls
	 * setPeriod(3). Keys other than period, active and sort, and unmatched values, leave the
	 * holder unchanged; a null value for a listed key throws on equals.
	 */
	private void setFilterValues(CalendarViewRequestHolder holder,
			HashMap<String, String> filterValues) {

		Set<String> keys = filterValues.keySet();

		for (String key : keys) {

			String value = filterValues.get(key);

			if (key.equals("period")) {

				if (value.equals("period-any")) {
					holder.setPeriod(2);
				} else if (value.equals("period-week")) {
					holder.setPeriod(3);
				} else if (value.equals("period-month")) {
					holder.setPeriod(4);
				} else if (value.equals("period-year")) {
					holder.setPeriod(5);
				}

			} else if (key.equals("active")) {

				if (value.equals("active-all")) {
					holder.setFlags(EFlags.AllItems.getValue());
				} else if (value.equals("active-only")) {
					holder.setFlags(EFlags.ActiveItems.getValue());
				} else if (value.equals("active-inactive")) {
					holder.setFlags(EFlags.InactiveItems.getValue());
				} else if (value.equals("active-updated")) {
					holder.setFlags(EFlags.UpdatedItems.getValue());
				}
			} else if (key.equals("sort")) {

				if (value.equals("sort-date")) {
					holder.setSort(ESort.DateLastModified.getValue());
				} else if (value.equals("sort-priority")) {
					holder.setSort(ESort.Priority.getValue());
				}
			}
		}

	}

	private void loadMoreData() {
		// Reuses the same request object, so the holder's filters and page size carry over and
		// only the start index moves; it is advanced after each successful page.
		spiceManager.execute(mPagedCalendarViewsRequest,
				mPagedCalendarViewsRequest.getCacheKey(),
				-1L, new ProjectsRequestListener());
	}

	private void getProjects(CalendarViewRequestHolder requestHolder) {

		// Set before sending so the endless scroll cannot resend this request while its first page
		// is pending.
		isLoading = true;
		mPagedCalendarViewsRequest = new CalendarViewsPagedRequest(
				requestHolder, latch);
		mPagedCalendarViewsRequest.setRetrieveParentObject();
		// The listener is constructed after the field assignment above, so it captures this new
		// request.
		spiceManager.execute(mPagedCalendarViewsRequest,
				mPagedCalendarViewsRequest.getCacheKey(),
				-1L, new ProjectsRequestListener());

	}

	private void addCards(List<CalendarView> entries) {

		for (CalendarView e : entries) {
			mPrefs.getString("pref_url", "");
			EntryCustomStage p = mPriorities.get(e.getPriority());
			ProjectStageGroup g = mPSGs.get(e.getpSGApplied());

			// A missing stage group yields a null stage instead of a call on null.
			EntryCustomStage s = g == null ? null : g.getStage(e.getpSGStage());

			e.setPriorityObject(p);
			e.setProjectStage(s);
			mCardArrayAdapter.add(e);
		}

	}

	/**
	 * Handles every page response, first or later, and updates the shared paging and refresh
	 * state.
	 */
	private class ProjectsRequestListener extends
			BasePendingRequestListener<PagedCalendarViewResponse> {

		/**
		 * Captured at construction, so incrementStartIndex advances the request this listener was
		 * sent with even if getProjects has since replaced the field.
		 */
		private final CalendarViewsPagedRequest mRequest = mPagedCalendarViewsRequest;

		public ProjectsRequestListener() {
			super(getActivity());
		}

		@Override
		protected void onRequestFailure(NetworkError networkError) {
			// Clearing isLoading lets a later scroll try again; hasMoreItems keeps its last value.
			isLoading = false;
			if (mIsRefreshData) {

				// Set invisible the SwipeRefreshWidget
				mSwipeLayout.setRefreshing(false);
				// Clear the adapter
				mCardArrayAdapter.clear();
				// Set to user refresh false
				mIsRefreshData = false;
			}
		}

		@Override
		public void onRequestSuccess(PagedCalendarViewResponse response) {

			if (mIsRefreshData) {

				// Set invisible the SwipeRefreshWidget
				mSwipeLayout.setRefreshing(false);
				// Clear the adapter
				mCardArrayAdapter.clear();
				// Set to user refresh false
				mIsRefreshData = false;

			}

			// The adapter gets the server's total record count, not the size of this page.
			mCardArrayAdapter.setServerListSize(response.getRecordCount());
			// Cards are added only when the server reports records; on a refresh the list was
			// already cleared above.
			if (response.getRecordCount() > 0) {
				addCards(response.getResults());
			}

			// Set loading false
			isLoading = false;

			// check if we have more results
			if (response.getEndIndex() < response.getRecordCount()) {
				hasMoreItems = true;
				mRequest.incrementStartIndex();
			} else {
				hasMoreItems = false;
			}
		}

	}

	@Override
	public void onTitleClicked(int id) {
		
	}

	@Override
	public void onDiscussClicked(int id, EntrySearchResponse parentEntry) {
		
		// Opens a new discussion, primary_key 0, attached to the tapped card's parent entry; its
		// result comes back under the same request code as edits.
		Intent addIntent = new Intent(getActivity(),
                DiscussionAddEditActivity.class);
		addIntent.putExtra(
                "primary_key", 0);
        addIntent.putExtra(
        		"parent_entry", parentEntry);
        startActivityForResult(addIntent, Constants.REQUEST_EDIT_ITEM);
		
	}

	@Override
	public void onEditClicked(int id) {
		// Same screen and extra as launchAddEditActivity, filled with the tapped card's id.
		Intent intent = new Intent(getActivity(), NoteAddEditActivity.class);
		intent.putExtra("primary_key", id);
		startActivityForResult(intent, Constants.REQUEST_EDIT_ITEM);
		
	}

	

}
