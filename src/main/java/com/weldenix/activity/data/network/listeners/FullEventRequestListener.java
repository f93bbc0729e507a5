/*
 * Loads an Event, then fetches its linked lead and parent entry on the given SpiceManager, and
 * hands the filled event to an EventPresenter. onRequestSuccess counts each sub-request it
 * launches. The inner listeners write their results onto the shared mEvent and count themselves,
 * and displayEvent runs once the counts match, or at once when nothing was launched. A null event
 * yields a text error, and request failures go to showError(NetworkError). The presenter must be
 * set before the main result arrives for it to be notified and for the inner listeners to copy its
 * Context.
 */
package com.weldenix.activity.data.network.listeners;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.EntryRequest;
import com.weldenix.activity.network.requests.LeadRequest;

public class FullEventRequestListener extends BasePendingRequestListener<Event> {
    /**
     * Sub-requests launched for the event: one each for a non-zero lead id and a non-zero parent
     * entry id.
     */
    private int mMaxSubRequestCount;
    /**
     * Raised only when a sub-request succeeds; compared with mMaxSubRequestCount after each
     * success.
     */
    private int mSubRequestCount;
    private SpiceManager mSpiceManager;
    private EventPresenter mEventPresenter;
    private Event mEvent;

    public FullEventRequestListener(SpiceManager spiceManager) {
        // Starts without a Context; setListener supplies the presenter's Context for the base
        // class's login redirect.
        super(null);
        mSpiceManager = spiceManager;
        mMaxSubRequestCount = 0;
        mSubRequestCount = 0;
    }

    @Override
    protected void onRequestFailure(NetworkError networkError) {
        if (mEventPresenter != null) {
            mEventPresenter.showError(networkError);
        }
    }

    @Override
    public void onRequestSuccess(Event event) {
        if (event != null) {
            mEvent = event;
            // Get Lead
            if (mEvent.getLeadID() != 0) {
                // Counted before execute, so this request is included when its listener compares
                // counts.
                mMaxSubRequestCount++;
                final LeadRequest leadRequest = new LeadRequest(mEvent.getLeadID());
                mSpiceManager.execute(leadRequest, leadRequest.getCacheKey(), leadRequest.getCacheDuration(), new EventLeadRequestListener());
            }
            // Get Parent Entry
            if (mEvent.getEntryID_Parent() != 0) {
                mMaxSubRequestCount++;
                final EntryRequest entryRequest = new EntryRequest(mEvent.getEntryID_Parent(), false);
                mSpiceManager.execute(entryRequest, entryRequest.getCacheKey(), entryRequest.getCacheDuration(), new EventParentRequestListener());
            }

            // Check if got all sub-requests data
            if (mMaxSubRequestCount == 0 && mEventPresenter != null) {
                // There is no linked lead or parent entry, so the event is complete as loaded.
                mEventPresenter.displayEvent(mEvent);
            }
        } else {
            // A null body is reported as a plain message, and mEvent keeps whatever it held
            // before.
            if (mEventPresenter != null) {
                mEventPresenter.showError("Server error. Failed to load item");
            }
        }
    }

    public void setListener(EventPresenter eventPresenter) {
        mEventPresenter = eventPresenter;
        if (mEventPresenter != null) {
            setContext(mEventPresenter.getContext());
        }
    }

    public interface EventPresenter {

        void displayEvent(Event event);

        Context getContext();

        void showError(String message);

        void showError(NetworkError error);
    }

    private class EventLeadRequestListener extends BasePendingRequestListener<LeadResponse> {

        public EventLeadRequestListener() {
            super(null);
            if (mEventPresenter != null) {
                setContext(mEventPresenter.getContext());
            }
        }

        @Override
        public void onRequestSuccess(LeadResponse leadResponse) {
            // Writes onto the shared event before counting, so whichever sub-request finishes last
            // shows the complete event.
            mEvent.setLeadObject(leadResponse);
            mSubRequestCount++;

            // Check if got all sub-requests data
            if (mSubRequestCount == mMaxSubRequestCount) {
                if (mEventPresenter != null) {
                    mEventPresenter.displayEvent(mEvent);
                }
            }
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            if (mEventPresenter != null) {
                mEventPresenter.showError(networkError);
            }
        }
    }

    private class EventParentRequestListener extends BasePendingRequestListener<EntrySearchResponse> {

        public EventParentRequestListener() {
            super(null);
            if (mEventPresenter != null) {
                setContext(mEventPresenter.getContext());
            }
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            if (mEventPresenter != null) {
                mEventPresenter.showError(networkError);
            }
        }

        @Override
        public void onRequestSuccess(EntrySearchResponse entrySearchResponse) {
            // Same order as the lead listener: store the result, then count and compare.
            mEvent.setParentEntry(entrySearchResponse);
            mSubRequestCount++;

            // Check if got all sub-requests data
            if (mSubRequestCount == mMaxSubRequestCount) {
                if (mEventPresenter != null) {
                    mEventPresenter.displayEvent(mEvent);
                }
            }
        }
    }
}
