/*
 * Posts a support case message to setMessageAgainstEntry and returns the SupportCaseMessage the
 * server replies with. The message object given to the constructor is the only state. It is
 * wrapped in a SetMessageAgainstEntryRequestHolder at execution time, so any edits made to it
 * before the request runs are included.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.SupportCaseMessage;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetMessageAgainstEntryRequestHolder;

public class SetMessageAgainstEntryRequest extends RetrofitSpiceRequest<SupportCaseMessage, WeldenixApiInterface> {

    private SupportCaseMessage supportCaseMessage;

    public SetMessageAgainstEntryRequest(SupportCaseMessage supportCaseMessage) {
        super(SupportCaseMessage.class, WeldenixApiInterface.class);
        this.supportCaseMessage = supportCaseMessage;
    }

    @Override
    public SupportCaseMessage loadDataFromNetwork() throws Exception {
        SetMessageAgainstEntryRequestHolder requestHolder = new SetMessageAgainstEntryRequestHolder(supportCaseMessage);
        return getService().setMessageAgainstEntry(requestHolder);
    }
}
