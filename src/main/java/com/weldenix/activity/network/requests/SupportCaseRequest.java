/*
 * Fetches one support case by id. When detailed is set, it also loads the case's lead and parent
 * entry and attaches them to the case before returning it. An optional CountDownLatch makes the
 * request wait before any network call starts. All calls run one after another on the same worker
 * thread, so a detailed fetch makes up to three round trips.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetItemRequest;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;
import com.weldenix.activity.network.holders.SupportCase;

import java.util.concurrent.CountDownLatch;

public class SupportCaseRequest extends RetrofitSpiceRequest<SupportCase, WeldenixApiInterface> {

    private int id;

    /**
     * False unless setDetailed(true) is called before the request executes, because it is read
     * only inside loadDataFromNetwork.
     */
    private boolean detailed;

    /**
     * Null with the one-argument constructor, so that form never waits.
     */
    private CountDownLatch latch;

    public SupportCaseRequest(int id) {
        super(SupportCase.class, WeldenixApiInterface.class);
        this.id = id;
    }

    public SupportCaseRequest(int id, CountDownLatch latch) {
        super(SupportCase.class, WeldenixApiInterface.class);
        this.id = id;
        this.latch = latch;
    }

    @Override
    public SupportCase loadDataFromNetwork() throws Exception {
        if (latch != null) {
            // Blocks the worker thread until the latch count reaches zero. An interrupt raises
            // InterruptedException, which fails the request.
            latch.await();
        }
        SupportCase supportCase = getService().getSupportCase(new GetItemRequest(id));

        // fire up nested requests if we want more information about this support case than
        // the base level entry data

        if (detailed) {
            // A lead id of 0 means no lead. For example, a detailed case with lead id 12 and
            // parent id 0 makes two calls in total: one for the case and one for the lead.
            if (supportCase.getLeadID() != 0) {
                LeadResponse lead = getService().getLead(new GetLeadRequestHolder(supportCase.getLeadID()));
                supportCase.setLeadObject(lead);
            }

            if (supportCase.getEntryID_Parent() != 0) {
                EntrySearchResponse parentEntry = getService().getEntry(new GetItemRequest(supportCase.getEntryID_Parent(), false));
                supportCase.setParentEntry(parentEntry);
            }
        }

        return supportCase;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public boolean isDetailed() {
        return detailed;
    }
}
