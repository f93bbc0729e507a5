/*
 * Posts a disbursement through setDisbursement and returns the Disbursement the server sends back.
 * The stored disbursement is wrapped only when the request executes.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.network.holders.SetEventRequestHolder;

public class SetDisbursementRequest extends RetrofitSpiceRequest<Disbursement, WeldenixApiInterface> {

    private Disbursement disbursement;

    public SetDisbursementRequest(Disbursement disbursement) {
        super(Disbursement.class, WeldenixApiInterface.class);
        this.disbursement = disbursement;
    }

    @Override
    public Disbursement loadDataFromNetwork() throws Exception {
        // The payload travels in a SetEventRequestHolder, the same holder type SetEventRequest
        // uses, so any change to that holder's constructor or serialized shape affects both
        // requests.
        SetEventRequestHolder setRequestHolder = new SetEventRequestHolder(disbursement);
        return getService().setDisbursement(setRequestHolder);
    }
}
