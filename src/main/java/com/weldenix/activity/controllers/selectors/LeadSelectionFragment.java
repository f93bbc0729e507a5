/*
 * Lists the leads for one status type and set of search keywords, and appends each page fetched
 * through a RoboSpice SpiceManager as the list scrolls to its end. The lifecycle order matters:
 * onCreate reads the arguments, onViewCreated creates the adapter once and adds the endless-scroll
 * hook, and onStart starts the manager and sends a new first-page request only when the keywords
 * have changed. Later pages reuse the same request object kept in mRequest, and a response
 * listener advances its start index after each page. A click toggles the selected lead and reports
 * it to the host through LeadSelectionListener.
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
import com.weldenix.activity.adapters.LeadSelectionAdapter;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.ELeadStatus;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.PagedLeadResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.PagedLeadsRequestHolder;
import com.weldenix.activity.network.requests.LeadsPagedRequest;
import com.weldenix.activity.widgets.listeners.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

public class LeadSelectionFragment extends ListFragment {

    public static final String KEY_SEARCH_WORD = "search_keyword";
    public static final String KEY_FLAG = "flag";

    private static final String TAG = LeadSelectionFragment.class.getSimpleName();

    private LeadSelectionListener mListener;
    private LeadSelectionAdapter adapter;
    /**
     * Bound to RestService; started in onStart and asked to stop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(RestService.class);
    private LeadsPagedRequest mRequest;

    private int type;
    /**
     * Starts false, so scrolling loads nothing until a response reports that records remain beyond
     * its end index.
     */
    private boolean hasMoreItems;
    /**
     * Blocks a second page request while one is in flight. It is cleared on both success and
     * failure.
     */
    private boolean isLoading;
    private String mSearchKeywords;

    private LeadResponse mLead;
    /**
     * Holds the keywords of the last first-page request. It starts null, so the first onStart with
     * non-null keywords always queries.
     */
    private String prevKeyword;


    public static LeadSelectionFragment newInstance(int type, String keywords, LeadResponse lead) {
        LeadSelectionFragment fragment = new LeadSelectionFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_FLAG, type);
        args.putString(KEY_SEARCH_WORD, keywords);
        args.putParcelable(LeadSelectionActivity.KEY_SELECTION, lead);
        fragment.setArguments(args);
        return fragment;
    }

    public interface LeadSelectionListener{
        void onItemSelected(LeadResponse lead);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        super.onAttach(activity);
        try {
            // Requires the host to implement the listener. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (LeadSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LeadSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt(KEY_FLAG);
            // The empty-string default applies only when the key is absent from the arguments.
            mSearchKeywords = bundle.getString(KEY_SEARCH_WORD, "");
            mLead = bundle.getParcelable(LeadSelectionActivity.KEY_SELECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.entry_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created once per fragment instance, so rows that are already loaded
        // survive when the view is rebuilt.
        if (adapter == null) {
            adapter = new LeadSelectionAdapter(getActivity(), R.layout.adapter_lead_item, new ArrayList<LeadResponse>(), mLead);
            setListAdapter(adapter);
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        getListView().setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                // Both checks must pass. Without isLoading, rapid scroll callbacks would queue the
                // same page more than once.
                if (!isLoading && hasMoreItems) {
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
        spiceManager.start(getActivity());

        Activity parentActivity = getActivity();
        // Values from the host activity override the arguments, so a page that restarts picks up
        // the latest search text and selection.
        if (isAdded() && this.getActivity() instanceof LeadSelectionActivity) {
            LeadSelectionActivity leadSelectionActivity = (LeadSelectionActivity) parentActivity;
            mSearchKeywords = leadSelectionActivity.getSearchText();
            mLead = leadSelectionActivity.getSelectedLead();
        }

        // Example: the last query used "ab". If onStart sees "ab" again, the rows are kept. If it
        // sees "abc", the list is cleared and page one is requested again.
        if (!mSearchKeywords.equals(prevKeyword)) {
            int[] status;

            // The All type expands into three statuses: Active, Win and Lose. Any other type is
            // sent alone.
            if (type == ELeadStatus.All.value()) {
                status = new int[]{ELeadStatus.Active.value(), ELeadStatus.Win.value(), ELeadStatus.Lose.value()};
            } else {
                status = new int[]{type};
            }

            adapter.clear();
            PagedLeadsRequestHolder holder = new PagedLeadsRequestHolder(status, 15);
            holder.setKeywords(mSearchKeywords);
            mRequest = new LeadsPagedRequest(holder);
            spiceManager.execute(mRequest, new LeadsPagedRequestListener());
            prevKeyword = mSearchKeywords;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //Stop requests from being executed if an activity is stopped
        if (spiceManager.isStarted()) {
            // Requests are stopped whenever the fragment stops, and onStart restarts the manager.
            spiceManager.shouldStop();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LeadResponse lead = adapter.getItem(position);
        // Clicking the lead that is already selected (by LeadResponse.equals) clears the selection
        // and unchecks the row. Any other click replaces the selection.
        if (mLead != null) {
            if (mLead.equals(lead)) {
                mLead = null;
                getListView().setItemChecked(position, false);
            } else {
                mLead = lead;
            }
        } else {
            mLead = lead;
        }
        adapter.setLead(mLead);
        adapter.notifyDataSetChanged();

        // The listener may receive null after a deselect.
        mListener.onItemSelected(mLead);
    }

    /**
     * Sends the shared mRequest again under its own cache key. Its start index has already been
     * advanced by the previous successful response.
     */
    private void loadMoreData() {
        // Reuses the same request object, advanced to the next page when the previous page arrived.
        spiceManager.execute(mRequest, mRequest.getCacheKey(), -1L, new LeadsPagedRequestListener());
    }

    /**
     * Called by the host activity so this page reflects a selection made on another page.
     */
    public void refreshSelectedLead(LeadResponse lead) {
        adapter.setLead(lead);
        adapter.notifyDataSetChanged();
    }

    private class LeadsPagedRequestListener extends BasePendingRequestListener<PagedLeadResponse> {

        /**
         * Captured when the listener is created, so a late response advances the request it was
         * made for, not a newer one created after a keyword change.
         */
        private final LeadsPagedRequest mPageRequest = mRequest;

        public LeadsPagedRequestListener() {
            super(LeadSelectionFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Clearing the flag lets a later scroll retry. hasMoreItems keeps its previous value.
            isLoading = false;
        }

        @Override
        public void onRequestSuccess(final PagedLeadResponse pagedLeadResponse) {
            int count = pagedLeadResponse.getRecordCount();
            if (count > 0) {
                List<LeadResponse> leads = pagedLeadResponse.getResults();
                adapter.addAll(leads);
            }
            isLoading = false;
            adapter.setServerListSize(pagedLeadResponse.getRecordCount());
            // Example: endIndex 15 with recordCount 40 means more records remain and the index
            // advances. An endIndex of 45 against 40 stops further loads.
            hasMoreItems = pagedLeadResponse.getEndIndex() < pagedLeadResponse.getRecordCount();
            if (hasMoreItems) {
                mPageRequest.incrementStartIndex();
            }
        }
    }
}
