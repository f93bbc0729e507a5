/*
 * Sends a lead to the setLead call and returns the LeadResponse the server answers with. The input
 * and the result share the LeadResponse type: the constructor keeps the given object, and
 * loadDataFromNetwork wraps it in a SetLeadRequestHolder when RoboSpice runs the request.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetLeadRequestHolder;

public class SetLeadRequest extends RetrofitSpiceRequest<LeadResponse, WeldenixApiInterface> {

    private LeadResponse lead;

    public SetLeadRequest(LeadResponse lead) {
        super(LeadResponse.class, WeldenixApiInterface.class);
        this.lead = lead;
    }

    @Override
    public LeadResponse loadDataFromNetwork() throws Exception {
        SetLeadRequestHolder setRequestHolder = new SetLeadRequestHolder(lead);
        return getService().setLead(setRequestHolder);
    }
}
