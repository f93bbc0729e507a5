/*
 * Shows discussions in a list with three tabs (stream, my requests, my responses), each backed by
 * its own PagedAdapter that is kept across view recreation. One paged request is built from the
 * filter drawer's search word and the discussion type held in the DiscussionFilters singleton, and
 * its listener, given index -1, spreads each page over all three adapters: all results go to
 * stream, and only isRequest or isResponse items go to the other two. Endless scrolling re-runs
 * the last request object for the next page, gated by isLoading and the per-tab mHasMoreItems
 * flags. A swipe refresh sets mIsRefreshData so the next response clears every adapter before
 * adding cards. The chosen type is saved in default shared preferences and read back when the view
 * is built.
 */
package com.weldenix.activity.controllers.discussions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weldenix.activity.R;
import com.weldenix.activity.adapters.PagedAdapter;
import com.weldenix.activity.adapters.inflaters.DiscussionCardInflater;
import com.weldenix.activity.controllers.BaseModuleListFragment;
import com.weldenix.activity.controllers.cases.CasesFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.DiscussionResponse;
import com.weldenix.activity.network.holders.NotationRequestHolder;
import com.weldenix.activity.network.requests.DiscussionsPagedRequest;
import com.weldenix.activity.presentation.core.SimpleSpinnerAdapter;
import com.weldenix.activity.presentation.models.filterstate.DiscussionFilters;
import com.weldenix.activity.util.NetworkUtils;
import com.weldenix.activity.widgets.FiltersView;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiscussionsFragment extends BaseModuleListFragment implements DiscussionCardInflater.CardListener {
    private static final String TAG = DiscussionsFragment.class.getSimpleName();
    /**
     * Preference key for the discussion type index; readPreferences reads it with a default of 1,
     * and writePreferences saves it each time a request holder is built.
     */
    public static final String DISCUSSION_PREFERENCE_KEY_TYPE = "discussion_filter_type";

    //indexed 0-2 for tab actionbar line
    private static final int TAB_ID_STREAM = 0;
    private static final int TAB_ID_REQUESTS = 1;
    private static final int TAB_ID_RESPONSES = 2;

    /**
     * Right-hand drawer holding mFilterView; opened and closed from the filter menu item and
     * closed by refreshData when a refresh starts.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * One adapter per tab, indexed by the TAB_ID constants; null until the first onStart, which
     * setAdapterBasedOnIndex checks.
     */
    private PagedAdapter<Discussion2>[] mPagedAdapters;
    /**
     * True from the moment a request is started until its listener handles the response or
     * failure; stops onLoadMore from starting a second page while one is in flight.
     */
    private boolean isLoading = false;
    /**
     * Cards added to each tab since the last reset; zeroed by refreshData and
     * initTabControlValues.
     */
    private int[] mTabCounts;
    /**
     * Results dropped by each tab's own filter, summed over all pages. They are subtracted from
     * the server record count to give the tab's list size: with 50 records and 12 non-requests
     * dropped, the requests tab is told 38.
     */
    private int[] mCountItemsRemovedThroughFilter;
    /**
     * Whether the server holds records past the last page; every tab gets the same value from each
     * -1 response, and while false onLoadMore does nothing for that tab.
     */
    private boolean[] mHasMoreItems;
    private FiltersView mFilterView;

    private Spinner mSpinner;
    private TextView mToolbarTitle;
    private SimpleSpinnerAdapter<CharSequence> mSpinnerAdapter;
    /**
     * Set only when a swipe refresh starts online; the next response or failure stops the swipe
     * spinner and clears every adapter, then resets it.
     */
    private boolean mIsRefreshData;
    /**
     * The latest paged request; loadMoreData re-runs this same object, so later pages keep the
     * keyword and filter it was built with.
     */
    protected DiscussionsPagedRequest mPagedDiscussionRequest;
    /**
     * While true, the next spinner selection only clears the flag and leaves the shown adapter
     * unchanged.
     */
    private boolean mNewlyAdded;

    @Override
    protected int getTitleResId() {
        return R.string.discussions;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_discussion;
    }

    @Override
    protected int getColorResId() {
        return R.color.bluelight_primary;
    }

    @Override
    protected int getNavDrawerPosition() {
        return 4;
    }

    @Override
    protected void refreshDataViewSwipe() {
        // Connectivity is checked here as well because refreshData only shows a toast when
        // offline; the swipe spinner must then be stopped at once, since no response will arrive
        // to stop it.
        boolean online = NetworkUtils.isNetworkAvailable(getActivity());
        // Passing false keeps the old cards on screen; they are cleared by
        // setNotLoadingAndClearAdapter when the new page arrives.
        refreshData(false);
        if (online) {
            mIsRefreshData = true;
        } else {
            mSwipeLayout.setRefreshing(false);
        }
    }

    private void refreshData(boolean clearListBeforeRefresh) {
        // The drawer's current values are copied into the DiscussionFilters singleton before
        // createRequestHolder reads it.
        HashMap<String, String> filterValues = mFilterView.getFilterValues();
        DiscussionFilters filters = DiscussionFilters.getInstance();
        filters.setValues(filterValues);

        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // mTabCounts, mPagedAdapters and mCountItemsRemovedThroughFilter all have length 3, so
            // one bound covers every array.
            for (int i = 0; i < mTabCounts.length; i++) {
                mTabCounts[i] = 0;
                if (clearListBeforeRefresh) {
                    mPagedAdapters[i].clear();
                }
                mCountItemsRemovedThroughFilter[i] = 0;
            }
            mDrawerLayout.closeDrawer(Gravity.END);
            // Index -1 makes one request whose page is shared across all three tabs.
            performRequests(-1);
        } else {
            Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The per-tab arrays are created here, before initTabControlValues and onStart use them.
        mTabCounts = new int[3];
        mCountItemsRemovedThroughFilter = new int[3];
        mHasMoreItems = new boolean[3];
        initTabControlValues();
        if (getActivity() != null && getActivity().getActionBar() != null) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Adapters are built only once, so when the fragment comes back from the back stack its
        // cards are reattached rather than loaded again.
        if (mPagedAdapters == null) {
            // One inflater is shared by all three adapters, so the single setCardListener call
            // below covers cards in every tab.
            DiscussionCardInflater cardInflater = new DiscussionCardInflater(true, false, spiceManager);

            String emptyMessage = String.format(
                    getResources().getString(R.string.main_module_empty),
                    getString(R.string.discussions));

            initTabControlValues();
            mPagedAdapters = new PagedAdapter[3];
            for (int i = 0; i < mPagedAdapters.length; i++) {
                mPagedAdapters[i] = new PagedAdapter<Discussion2>(getActivity(), cardInflater, emptyMessage);
            }

            cardInflater.setCardListener(this);

            performRequests(-1);
        }

        // Shows the current tab's adapter on every start, including after the adapters were first
        // created.
        setAdapterBasedOnIndex(getSelectedTabIndex());
    }

    /**
     * Zeroes the counts and sets every mHasMoreItems entry to false, so scrolling loads nothing
     * until a response reports more records.
     */
    private void initTabControlValues() {
        for (int i = 0; i < mTabCounts.length; i++) {
            mTabCounts[i] = 0;
        }
        for (int i = 0; i < mCountItemsRemovedThroughFilter.length; i++) {
            mCountItemsRemovedThroughFilter[i] = 0;
        }
        for (int i = 0; i < mHasMoreItems.length; i++) {
            mHasMoreItems[i] = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.module_list_add_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.filter:
                boolean isOpen = mDrawerLayout.isDrawerOpen(Gravity.END);

                if (isOpen) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                } else {
                    mDrawerLayout.openDrawer(Gravity.END);
                }

                break;

            case R.id.add:
                launchAddEditActivity(0, null);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void performRequests(int tabIndex) {
        // isLoading is set before the request starts so a scroll event cannot queue a load-more
        // alongside it.
        isLoading = true;
        executeRequestForTab(tabIndex);
    }

    @Override
    protected void initUI() {
        setStatusBarColor(R.color.bluelight_darker);

        // Must run before initFilterContent so the saved type is the one pre-checked in the
        // drawer.
        readPreferences();

        mDrawerLayout = (DrawerLayout) getView().findViewById(R.id.right_drawer_layout);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // On the stream tab, closing the drawer puts the type index held in
                // DiscussionFilters back into the "id" group of the filter view.
                if (mFilterView != null && getSelectedTabIndex() == TAB_ID_STREAM) {
                    mFilterView.setValue("id", DiscussionFilters.getInstance().getTypeIndex());
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        listView = (ListView) getView().findViewById(R.id.list);
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                // Loads the next page only when nothing is in flight and the current tab reports
                // more records; isLoading is raised before the call so further scroll events are
                // ignored.
                if (!isLoading && mHasMoreItems[getSelectedTabIndex()] == true) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });

        mFilterView = (FiltersView) getView().findViewById(R.id.filter_view);
        initFilterContent();

        mFilterView.setApplyFilterListener(new FiltersView.ApplyFilterListener() {
            @Override
            public void onApplyClicked(String searchWord, HashMap<String, String> filterValues) {
                // The arguments are not used; refreshData reads the values from mFilterView itself
                // and clears every list first.
                DiscussionsFragment.this.refreshData(true);
            }
        });

        // The spinner and title live in the activity's toolbar; when the layout has no spinner,
        // the title stays and tabs are not switched from here.
        mSpinner = (Spinner) getActivity().findViewById(R.id.list_filter);
        mToolbarTitle = (TextView) getActivity().findViewById(R.id.toolbar_title);

        if (mSpinner != null) {
            mToolbarTitle.setVisibility(View.GONE);
            mSpinner.setVisibility(View.VISIBLE);
            // Labels are written into CasesFragment's static PAGE_FILTERS array at the tab
            // indexes, so spinner position n selects mPagedAdapters[n].
            CasesFragment.PAGE_FILTERS[TAB_ID_STREAM] = getString(R.string.stream);
            CasesFragment.PAGE_FILTERS[TAB_ID_REQUESTS] = getString(R.string.my_requests);
            CasesFragment.PAGE_FILTERS[TAB_ID_RESPONSES] = getString(R.string.my_responses);
            mSpinnerAdapter = new SimpleSpinnerAdapter<CharSequence>(getActivity(), R.layout.weldenix_spinner_item_light, CasesFragment.PAGE_FILTERS);
            mSpinnerAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
            mSpinner.setAdapter(mSpinnerAdapter);
            mSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            if (mNewlyAdded) {
                                mNewlyAdded = false;
                            } else {
                                DiscussionsFragment.this.setAdapterBasedOnIndex(position);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        }

    }

    /**
     * Sorts by newest reply, takes the keyword from the drawer's search box, then adds the type
     * filter; each call also saves the type to preferences.
     */
    public NotationRequestHolder createRequestHolder() {
        NotationRequestHolder requestHolder = new NotationRequestHolder();
        requestHolder.setSort("Replies_Newest_First");
        requestHolder.setKeyword(mFilterView.getSearchWord());
        setFilterValues(requestHolder);
        return requestHolder;
    }

    /**
     * Applies the stored discussion type to the request and persists it.
     */
    private void setFilterValues(NotationRequestHolder requestHolder) {
        // Index 1 to 6 matches rows 1 to 6 of the table in initFilterContent, row 0 being the
        // group header: index 3 is "id-following" and sets FOLLOWING. Any other index sets no
        // filter.
        int index = DiscussionFilters.getInstance().getTypeIndex();

        if (index == 1) {
            requestHolder.setFilter("All");
        }
        if (index == 2) {
            requestHolder.setFilter("REQUEST");
        }
        if (index == 3) {
            requestHolder.setFilter("FOLLOWING");
        }
        if (index == 4) {
            requestHolder.setFilter("INCLUDES_ME");
        }
        if (index == 5) {
            requestHolder.setFilter("LIKED_BY_ME");
        }
        if (index == 6) {
            requestHolder.setFilter("FROM_ME");
        }
        writePreferences();
        // Root-only is set for every type on this path.
        requestHolder.setRootOnly(true);
    }

    /**
     * Maps side menu filter values onto the request; currently unused.
     */
    private void setFilterValues(NotationRequestHolder requestHolder, HashMap<String, String> filterValues) {
        // Only the "id" key is read; other keys are ignored. REQUEST and FROM_ME turn root-only
        // off, All turns it on, and the other types leave it as it was.
        for (String key : filterValues.keySet()) {
            String value = filterValues.get(key);

            if (key.equals("id")) {
                if (value.equals("id-all")) {
                    requestHolder.setFilter("All");
                    requestHolder.setRootOnly(true);
                }

                if (value.equals("id-request")) {
                    requestHolder.setFilter("REQUEST");
                    requestHolder.setRootOnly(false);
                }

                if (value.equals("id-following")) {
                    requestHolder.setFilter("FOLLOWING");
                }

                if (value.equals("id-includes")) {
                    requestHolder.setFilter("INCLUDES_ME");
                }

                if (value.equals("id-liked")) {
                    requestHolder.setFilter("LIKED_BY_ME");
                }

                if (value.equals("id-from")) {
                    requestHolder.setFilter("FROM_ME");
                    requestHolder.setRootOnly(false);
                }
            }
        }
    }

    private void readPreferences() {
        // With nothing saved, index 1 (all discussions) is used.
        int type = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(DISCUSSION_PREFERENCE_KEY_TYPE, 1);
        DiscussionFilters.getInstance().setTypeIndex(type);
    }

    private void writePreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DISCUSSION_PREFERENCE_KEY_TYPE, DiscussionFilters.getInstance().getTypeIndex());
        // apply() saves in the background without blocking the caller.
        editor.apply();
    }

    public void initFilterContent() {
        // Row 0 is the group key and title, and each later row is a value id and label; a row's
        // position is the type index that setFilterValues maps to a server filter.
        String[][] type = {{
                "id",
                "DISCUSSION TYPE"
        }, {
                "id-all",
                "ALL DISCUSSIONS"
        }, {
                "id-request",
                "REQUEST"
        }, {
                "id-following",
                "FOLLOWING"
        }, {
                "id-includes",
                "INCLUDES ME"
        }, {
                "id-liked",
                "LIKED BY ME"
        }, {
                "id-from",
                "FROM ME"
        }};

        // Pre-checks the row at the stored type index.
        mFilterView.addGroupCustomDefaultChecked(type, DiscussionFilters.getInstance().getTypeIndex());
    }

    private void loadMoreData() {
        // The last request object is reused with the start index the last page moved on, so the
        // keyword and filter stay those of the most recent refresh. The -1 listener shares the
        // page out to every tab.
        spiceManager.execute(mPagedDiscussionRequest, new DiscussionsPagedRequestListener(-1));
    }

    /**
     * Each call builds a new request from the current filters and replaces
     * mPagedDiscussionRequest, so later load-more pages continue from this one.
     */
    private void executeRequestForTab(int tabIndex) {
        NotationRequestHolder requestHolder = createRequestHolder();
        mPagedDiscussionRequest = new DiscussionsPagedRequest(requestHolder);
        spiceManager.execute(mPagedDiscussionRequest, new DiscussionsPagedRequestListener(tabIndex));
    }

    private void getDiscussions(boolean stream, boolean requests, boolean responses) {
        // One request is started per flagged tab, each listener carrying that tab's index.
        isLoading = true;

        if (stream) {
            executeRequestForTab(TAB_ID_STREAM);
        }

        if (requests) {
            executeRequestForTab(TAB_ID_REQUESTS);
        }

        if (responses) {
            executeRequestForTab(TAB_ID_RESPONSES);
        }
    }

    private int getSelectedTabIndex() {
        int index;
        // Falls back to tab 0 when there is no activity or action bar.
        if (getActivity() == null || getActivity().getActionBar() == null) {
            index = 0;
        } else {
            index = getActivity().getActionBar().getSelectedTab().getPosition();
            // position may be -1 when no tab is selected
            if (index == -1) index = 0;
        }
        return index;
    }

    /**
     * Appends the cards in order to the tab's adapter and counts each one in mTabCounts.
     */
    private void addCards(List<Discussion2> pagedResponse, int pagedAdapterIndex) {
        for (Discussion2 card : pagedResponse) {
            mPagedAdapters[pagedAdapterIndex].add(card);
            mTabCounts[pagedAdapterIndex]++;
        }
        appendTabCount(pagedAdapterIndex);
    }

    private void appendTabCount(int pagedAdapterIndex) {
    }

    /**
     * Called when user clicks on title portion of the card.
     */
    @Override
    public void onTitleClicked(int notationId) {
        // Replaces the content frame and adds the change to the back stack, so Back returns to
        // this list, where onStart reattaches the kept adapters.
        Fragment vr = ViewDiscussionFragment.newInstance(notationId, null);
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, vr).addToBackStack(null).commit();
    }

    @Override
    public void onEditClicked(int notationId) {
        launchAddEditActivity(notationId, null);
    }

    /**
     * Key 0 is passed for both a new discussion and a reply; only replies add "parent_entry".
     * Request code 1 marks the result as coming from this editor.
     */
    private void launchAddEditActivity(int notationId, EntrySearchResponse parent) {
        Intent i = new Intent(getActivity(), DiscussionAddEditActivity.class);
        i.putExtra("primary_key", notationId);
        if (parent != null) {
            i.putExtra("parent_entry", parent);
        }
        startActivityForResult(i, 1);
    }

    @Override
    public void onReplyClicked(int notationId, EntrySearchResponse parent) {
        launchAddEditActivity(0, parent);
    }

    private void setNotLoadingAndClearAdapter() {
        // Acts only after a swipe refresh: it stops the spinner and empties every adapter so the
        // incoming page replaces the old list. It does not change isLoading; the listener does
        // that.
        if (mIsRefreshData) {
            mSwipeLayout.setRefreshing(false);

            for (int i = 0; i < mTabCounts.length; i++) {
                mPagedAdapters[i].clear();
            }

            mIsRefreshData = false;
        }
    }


    /**
     * Shows the adapter of the given tab in the list.
     */
    private void setAdapterBasedOnIndex(int tabIndex) {
        // Adapters do not exist before the first onStart; until then the call does nothing.
        if (mPagedAdapters != null) {
            listView.setAdapter(mPagedAdapters[tabIndex]);
        }
    }

    private class DiscussionsPagedRequestListener extends BasePendingRequestListener<DiscussionResponse> {
        /**
         * Tab the response belongs to; -1 means the page is split across every tab.
         */
        private int mTabIndex;

        public DiscussionsPagedRequestListener(int tabIndex) {
            super(DiscussionsFragment.this.getActivity());
            mTabIndex = tabIndex;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A pending swipe refresh is still closed on failure, which also empties the adapters
            // before the error toast.
            isLoading = false;
            setNotLoadingAndClearAdapter();
            Toast.makeText(getActivity(), networkError.getMessage(getActivity()), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(DiscussionResponse pagedResponse) {
            // Runs before any cards are added, so a refresh's new page lands in empty adapters.
            setNotLoadingAndClearAdapter();

            // On an empty or result-less response nothing is added and the counters stay as they
            // were.
            if (pagedResponse == null || pagedResponse.getResults() == null) {
                Toast.makeText(getActivity(), "Unable to load discussions", Toast.LENGTH_SHORT).show();
                isLoading = false;
                return;
            }

            if (mTabIndex == -1) {
                List<Discussion2> filteredList = new ArrayList<Discussion2>();

                for (int tabIndex = 0; tabIndex < mPagedAdapters.length; tabIndex++) {
                    // One list is reused for every tab; addCards adds each card to the adapter, so
                    // clearing the list here does not remove cards already added.
                    filteredList.clear();

                    if (tabIndex == TAB_ID_STREAM) {
                        filteredList.addAll(pagedResponse.getResults());
                    } else if (tabIndex == TAB_ID_REQUESTS) {
                        if (pagedResponse.getRecordCount() > 0) {
                            for (Discussion2 d : pagedResponse.getResults()) {
                                if (d.isRequest())
                                    filteredList.add(d);
                                else
                                    mCountItemsRemovedThroughFilter[tabIndex]++;
                            }
                        }
                    } else if (tabIndex == TAB_ID_RESPONSES) {
                        if (pagedResponse.getRecordCount() > 0) {
                            for (Discussion2 d : pagedResponse.getResults()) {
                                if (d.isResponse())
                                    filteredList.add(d);
                                else
                                    mCountItemsRemovedThroughFilter[tabIndex]++;
                            }
                        }
                    }

                    addCards(filteredList, tabIndex);
                    // Example: 40 server records over two pages of 20, with 15 non-requests
                    // dropped, gives the requests tab a list size of 25.
                    mPagedAdapters[tabIndex].setServerListSize(pagedResponse.getRecordCount()
                            - mCountItemsRemovedThroughFilter[tabIndex]);
                    isLoading = false;

                    // Every tab gets the same value, because it comes from the whole unfiltered
                    // response.
                    mHasMoreItems[tabIndex] = (pagedResponse.getEndIndex() < pagedResponse.getRecordCount());
                }
                // The start index moves on only once a page has arrived, so a failed page is
                // asked for again.
                if (pagedResponse.getEndIndex() < pagedResponse.getRecordCount()) {
                    mPagedDiscussionRequest.incrementStartIndex();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSpinner != null) {
            // Undoes initUI's toolbar change so other screens see the title instead of the tab
            // spinner.
            mSpinner.setVisibility(View.GONE);
            mToolbarTitle.setVisibility(View.VISIBLE);
        }
    }
}
