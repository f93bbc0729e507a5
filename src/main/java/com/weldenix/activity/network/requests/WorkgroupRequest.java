/*
 * Fetches one workgroup by id from getWorkgroup, optionally with full details. A latch set through
 * setLatch makes execution wait until other work counts it down. Only after that is the
 * GetEntityRequestHolder built and sent.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Workgroup;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;

import java.util.concurrent.CountDownLatch;

public class WorkgroupRequest extends RetrofitSpiceRequest<Workgroup, WeldenixApiInterface> {

    private int id;

    /**
     * False with the one-argument constructor. There is no setter, so the value is fixed at
     * construction.
     */
    private boolean fullDetails;

    private CountDownLatch latch;

    public WorkgroupRequest(int id) {
        super(Workgroup.class, WeldenixApiInterface.class);
        this.id = id;
    }

    public WorkgroupRequest(int id, boolean fullDetails) {
        super(Workgroup.class, WeldenixApiInterface.class);
        this.id = id;
        this.fullDetails = fullDetails;
    }

    /**
     * Takes effect only if called before the request executes, because the latch is read only at
     * the start of loadDataFromNetwork.
     */
    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public Workgroup loadDataFromNetwork() throws Exception {
        if (latch != null) {
            latch.await();
        }
        return getService().getWorkgroup(new GetEntityRequestHolder(id, fullDetails));
    }
}
