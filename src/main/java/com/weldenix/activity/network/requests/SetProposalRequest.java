/*
 * Saves a proposal and returns the Proposal the server answers with. Unlike the other Set requests
 * here, the caller builds the request holder itself, and the holder is passed to
 * setProposalWebSafe as is, with no wrapping at execution time.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.AdminApiInterface;
import com.weldenix.activity.network.holders.Proposal;
import com.weldenix.activity.network.holders.ProposalRequestHolder;

/**
 * Sends a prebuilt proposal holder through the admin API rather than WeldenixApiInterface.
 */
public class SetProposalRequest extends RetrofitSpiceRequest<Proposal, AdminApiInterface> {

    /**
     * The holder is held by reference from construction, so any changes the caller makes to it
     * before execution are what gets sent.
     */
    private ProposalRequestHolder request;

    public SetProposalRequest(ProposalRequestHolder request) {
        super(Proposal.class, AdminApiInterface.class);
        this.request = request;
    }

    @Override
    public Proposal loadDataFromNetwork() throws Exception {
        return getService().setProposalWebSafe(request);
    }
}
