/*
 * Sets an entity's subscription to a mailing list through setSubscription and returns the server's
 * generic ResponseHolder. Both ids are stored at construction and combined into a
 * MailingListRequestHolder only when the request runs.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.MailingListRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;

public class SetSubscriptionRequest extends RetrofitSpiceRequest<ResponseHolder, WeldenixApiInterface> {

    private int entityId, mailingListId;

    public SetSubscriptionRequest(int entityId, int mailingListId) {
        super(ResponseHolder.class, WeldenixApiInterface.class);
        this.entityId = entityId;
        this.mailingListId = mailingListId;
    }

    @Override
    public ResponseHolder loadDataFromNetwork() throws Exception {
        // The holder takes mailingListId first and entityId second, the reverse of this class's
        // constructor. For example, new SetSubscriptionRequest(7, 3) passes 3 then 7 to the
        // holder.
        return getService().setSubscription(new MailingListRequestHolder(mailingListId, entityId));
    }

}
