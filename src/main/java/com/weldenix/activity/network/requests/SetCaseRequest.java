/*
 * Sends a support case to the setCase call and returns the SupportCase the server sends back. The
 * constructor only stores the case; RoboSpice later runs loadDataFromNetwork on a background
 * thread to do the wrapping and the network call.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetCaseRequestHolder;
import com.weldenix.activity.network.holders.SupportCase;

public class SetCaseRequest extends RetrofitSpiceRequest<SupportCase, WeldenixApiInterface> {

    private SupportCase mSupportCase;

    public SetCaseRequest(SupportCase pSupportCase) {
        super(SupportCase.class, WeldenixApiInterface.class);
        mSupportCase = pSupportCase;
    }

    @Override
    public SupportCase loadDataFromNetwork() throws Exception {
        // The holder is built when the request runs, so it reflects the case's state at that
        // moment rather than at construction.
        SetCaseRequestHolder setCaseRequestHolder = new SetCaseRequestHolder(mSupportCase);
        return getService().setCase(setCaseRequestHolder);
    }
}
