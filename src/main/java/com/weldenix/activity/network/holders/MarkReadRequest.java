/*
 * Sends one mark-read call, wrapping the given holder in a new GeneralRequestHolder each time the
 * request runs.
 */
package com.weldenix.activity.network.holders;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

/**
 * For storing mark read request
 */
public class MarkReadRequest extends RetrofitSpiceRequest<ResponseHolder, WeldenixApiInterface> {
    private MarkReadRequestHolder holder;

    public MarkReadRequest(MarkReadRequestHolder holder) {
        super(ResponseHolder.class, WeldenixApiInterface.class);
        this.holder = holder;
        // A null retry policy keeps RoboSpice from retrying a failed call.
        setRetryPolicy(null);
    }

    @Override
    public ResponseHolder loadDataFromNetwork() throws Exception {
        return getService().markRead(new GeneralRequestHolder(holder));
    }
}
