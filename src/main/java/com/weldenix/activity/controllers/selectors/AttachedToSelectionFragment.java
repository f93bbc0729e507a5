/*
 * Shows the entry search results for one type in a single-choice list, loading them from the
 * server in pages of 15 through a SpiceManager and leaving out Journal-type entries. onStart takes
 * the current search text and selection from the host activity. When the text differs from the
 * last one loaded, it clears the list and sends a new first-page request. Scrolling to the end
 * runs that same request object again, after the response listener advanced its start index when
 * the previous page arrived. The scroll listener, onStart and the response listener share
 * isLoading, hasMoreItems, mRequest and the filter count.
 */
package com.weldenix.activity.controllers.selectors;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.AttachedToSelectionAdapter;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.PagedEntrySearchResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.PagedEntrySearch2ViewOrderRequestHolder;
import com.weldenix.activity.network.requests.EntrySearchPagedRequest;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class AttachedToSelectionFragment extends ListFragment {
    public static final String KEY_SEARCH_WORD = "search_keyword";
    public static final String KEY_FLAG = "flag";

    /**
     * Both flags start false, so no scroll-triggered load can happen until the first page arrives
     * and sets hasMoreItems.
     */
    private boolean isLoading;
    private boolean hasMoreItems;
    private EntrySearchPagedRequest mRequest;

    private static final String TAG = AttachedToSelectionFragment.class.getSimpleName();
    private AttachedToSelectionAdapter adapter;
    private int flags;
    private String mSearchKeywords;
    private EntrySearchResponse mEntry;
    private AttachedToSelectionListener mListener;
    private SpiceManager spiceManager = new SpiceManager(RestService.class);
    /**
     * Null until the first load, so the first onStart always sends a request; after that it holds
     * the text last searched for.
     */
    private String prevKeyword;
    /**
     * Number of Journal entries dropped across all pages of the current search; it is reset with
     * each new search and subtracted from the server's record count.
     */
    private int countItemsRemovedThroughFilter = 0;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param type the type of view
     * @return A new instance of fragment AttachedToSelectionFragment.
     */
    public static AttachedToSelectionFragment newInstance(int type, String searchKeywords, EntrySearchResponse entry) {
        AttachedToSelectionFragment fragment = new AttachedToSelectionFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_FLAG, type);
        args.putString(KEY_SEARCH_WORD, searchKeywords);
        args.putParcelable(AttachedToSelectionActivity.KEY_SELECTION, entry);
        fragment.setArguments(args);
        return fragment;
    }

    public interface AttachedToSelectionListener {
        void onItemSelected(EntrySearchResponse entry);
    }

    public AttachedToSelectionFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; any other activity fails here with a
            // ClassCastException.
            mListener = (AttachedToSelectionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException((activity.toString() + " must implement LeadSelectedListener"));
        }
    }

    // we get the bundled arguments here, but we can't use them until the view has been created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            flags = bundle.getInt(KEY_FLAG);
            // Defaults to an empty string, so the equals check in onStart has a non-null value to
            // call it on.
            mSearchKeywords = bundle.getString(KEY_SEARCH_WORD, "");
            mEntry = bundle.getParcelable(AttachedToSelectionActivity.KEY_SELECTION);
        }
    }

    // here we actually make use of the arguments we acquired in onCreate
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.entry_selection, container, false);
        // The adapter is built once for each fragment instance and reused when the view is
        // recreated, so rows already loaded are kept.
        if (adapter == null) {
            adapter = new AttachedToSelectionAdapter(getActivity(), R.layout.adapter_lead_item, new ArrayList<EntrySearchResponse>(), mEntry);
            setListAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setOnScrollListener(new EndlessScrollListener()
        {
            @Override
            public void onLoadMore()
            {
                // Only perform the load if one isn't going on now.
                if (!isLoading && hasMoreItems) {
                    // Marking the load before starting it stops further scroll callbacks from
                    // queueing the same page twice. The request listener clears the flag on
                    // success or failure.
                    isLoading = true;
                    loadMoreData();
                }
            }
        });

        getListView().setDividerHeight(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The spice manager is started here and asked to stop in onStop, which ties its work to
        // the fragment's start and stop lifecycle.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Activity parentActivity = getActivity();
        // The activity's current text and selection take precedence over the creation arguments,
        // because both may have changed since the page was built.
        if (isAdded() && getActivity() instanceof AttachedToSelectionActivity) {
            AttachedToSelectionActivity activity = (AttachedToSelectionActivity) parentActivity;
            mSearchKeywords = activity.getSearchText();
            mEntry = activity.getSelectedAttachedTo();
        }

        // A restart with the same text keeps the loaded list instead of fetching it again.
        if (!mSearchKeywords.equals(prevKeyword)) {
            adapter.clear();
            PagedEntrySearch2ViewOrderRequestHolder holder = new PagedEntrySearch2ViewOrderRequestHolder(flags, 15);
            holder.setKeywords(mSearchKeywords);
            // The filter count is zeroed together with the list, so the size given to the adapter
            // reflects only this search.
            countItemsRemovedThroughFilter = 0;
            mRequest = new EntrySearchPagedRequest(holder);
            spiceManager.execute( mRequest, new EntrySearchPagedRequestListener());
            prevKeyword = mSearchKeywords;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    public void setAttachedToSelectedListener(AttachedToSelectionListener listener) {
        mListener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        EntrySearchResponse entry = adapter.getItem(position);
        // Tapping the row that is already selected clears the selection and unchecks it; tapping
        // any other row makes that row the selection. The listener then receives the new value,
        // which may be null.
        if (mEntry != null) {
            if (mEntry.equals(entry)) {
                mEntry = null;
                getListView().setItemChecked(position, false);
            } else {
                mEntry = entry;
            }
        } else {
            mEntry = entry;
        }
        adapter.setEntry(mEntry);
        adapter.notifyDataSetChanged();
        mListener.onItemSelected(mEntry);
    }

    public void refreshSelectedEntry(EntrySearchResponse entry) {
        // Updates only the adapter's highlighted entry and does not call the listener, so a pick
        // relayed by the activity does not loop back to it.
        adapter.setEntry(entry);
        adapter.notifyDataSetChanged();
    }

    private void loadMoreData()
    {
        // execute the request for the next page; it was advanced when the previous page arrived
        spiceManager.execute(mRequest, mRequest.getCacheKey(), -1L, new EntrySearchPagedRequestListener());
    }

    // we get the list of entries from the server
    private class EntrySearchPagedRequestListener extends BasePendingRequestListener<PagedEntrySearchResponse> {
        /**
         * Captures the request that is current when the listener is made, so a late response from
         * an older search advances its own request and not a newer one.
         */
        private final EntrySearchPagedRequest mPageRequest = mRequest;

        public EntrySearchPagedRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Clearing the flag lets a later scroll retry; hasMoreItems keeps its previous value.
            isLoading = false;
        }

        @Override
        public void onRequestSuccess(PagedEntrySearchResponse pagedEntrySearchResponse) {
            int count = pagedEntrySearchResponse.getRecordCount();

            if (count > 0) {
                List<EntrySearchResponse> entries = pagedEntrySearchResponse.getResults();
                for (EntrySearchResponse lead : entries) {
                    // Journal entries are counted and not added to the list.
                    if (lead.getCalendarViewType() == ECalendarDataType.Journal.getType()) {
                        countItemsRemovedThroughFilter++;
                        continue;
                    }

                    adapter.add(lead);
                }
            }

            // For example, a record count of 40 with 3 Journal entries dropped so far gives a list
            // size of 37.
            adapter.setServerListSize(pagedEntrySearchResponse.getRecordCount() - countItemsRemovedThroughFilter);

            isLoading = false;
            // With endIndex 15 of 40 records, more items remain and the start index moves on to
            // the next page; at endIndex 40 no further load is started.
            hasMoreItems = pagedEntrySearchResponse.getEndIndex() < pagedEntrySearchResponse.getRecordCount();
            if (hasMoreItems) {
                mPageRequest.incrementStartIndex();
            }
        }
    }
}
