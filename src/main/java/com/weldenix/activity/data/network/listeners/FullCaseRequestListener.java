/*
 * Loads a SupportCase, then fetches its linked lead and parent entry on the given SpiceManager,
 * and hands the filled case to an EventPresenter. onRequestSuccess counts each sub-request it
 * launches. Each inner listener stores its result on the shared mCase and counts itself.
 * displayCase runs when both counts match, or at once if nothing was launched. Every failure goes
 * to the presenter's showError.
 */
package com.weldenix.activity.data.network.listeners;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.requests.EntryRequest;
import com.weldenix.activity.network.requests.LeadRequest;

public class FullCaseRequestListener extends BasePendingRequestListener<SupportCase> {
    /**
     * Counts sub-requests launched from onRequestSuccess: one for a linked lead and one for a
     * parent entry.
     */
    private int mMaxSubRequestCount;
    /**
     * Raised only by successful sub-requests; displayCase runs when it reaches
     * mMaxSubRequestCount.
     */
    private int mSubRequestCount;
    private SpiceManager mSpiceManager;
    private EventPresenter mEventPresenter;
    private SupportCase mCase;

    public FullCaseRequestListener(SpiceManager spiceManager) {
        // No Context yet; setListener later provides the presenter's Context, which the base class
        // needs for a login redirect.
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
    public void onRequestSuccess(SupportCase supportCase) {
        mCase = supportCase;
        if (mCase != null) {
            // Get Lead
            if (mCase.getLeadID() != 0) {
                // Counted before execute, so the total already includes this request when its
                // listener compares counts.
                mMaxSubRequestCount++;
                final LeadRequest leadRequest = new LeadRequest(mCase.getLeadID());
                mSpiceManager.execute(leadRequest, leadRequest.getCacheKey(), leadRequest.getCacheDuration(), new EventLeadRequestListener());
            }
            // Get Parent Entry
            if (mCase.getEntryID_Parent() != 0) {
                mMaxSubRequestCount++;
                final EntryRequest entryRequest = new EntryRequest(mCase.getEntryID_Parent(), false);
                mSpiceManager.execute(entryRequest, entryRequest.getCacheKey(), entryRequest.getCacheDuration(), new EventParentRequestListener());
            }
        }

        // Check if got all sub-requests data
        if (mMaxSubRequestCount == 0 && mEventPresenter != null) {
            // With no lead or parent entry to fetch, the case is shown at once, and it is null if
            // the response was null.
            mEventPresenter.displayCase(mCase);
        }
    }

    public void setListener(EventPresenter eventPresenter) {
        mEventPresenter = eventPresenter;
        if (mEventPresenter != null) {
            setContext(mEventPresenter.getContext());
        }
    }

    /**
     * Receives the finished case or an error; its Context is copied into the listeners for login
     * redirects.
     */
    public interface EventPresenter {

        void displayCase(SupportCase supportCase);

        Context getContext();

        void showError(NetworkError error);
    }

    private class EventLeadRequestListener extends BasePendingRequestListener<LeadResponse> {

        public EventLeadRequestListener() {
            super(null);
            // The Context is copied when this listener is built, so it sees a presenter only if
            // one was set before the main result arrived.
            if (mEventPresenter != null) {
                setContext(mEventPresenter.getContext());
            }
        }

        @Override
        public void onRequestSuccess(LeadResponse leadResponse) {
            // Stores the lead on the shared case before counting, so the case is complete when
            // whichever listener finishes last displays it.
            mCase.setLeadObject(leadResponse);
            mSubRequestCount++;

            // Check if got all sub-requests data
            if (mSubRequestCount == mMaxSubRequestCount) {
                if (mEventPresenter != null) {
                    mEventPresenter.displayCase(mCase);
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
            // Same order as the lead listener: the result goes onto the case first, then the count
            // is checked.
            mCase.setParentEntry(entrySearchResponse);
            mSubRequestCount++;

            // Check if got all sub-requests data
            if (mSubRequestCount == mMaxSubRequestCount) {
                if (mEventPresenter != null) {
                    mEventPresenter.displayCase(mCase);
                }
            }
        }
    }
}
