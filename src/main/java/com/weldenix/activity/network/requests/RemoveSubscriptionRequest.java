/*
 * Asks the service to remove one entity's subscription to one mailing list and returns the
 * service's response holder.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.MailingListRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;

public class RemoveSubscriptionRequest extends RetrofitSpiceRequest<ResponseHolder, WeldenixApiInterface> {
	
	private int entityId;
	private int mailingListId;
	
	
	
	public RemoveSubscriptionRequest(int entityId, int mailingListId) {
		super(ResponseHolder.class, WeldenixApiInterface.class);
		this.entityId=entityId;
		this.mailingListId = mailingListId;
	}

	@Override
	public ResponseHolder loadDataFromNetwork() throws Exception {
		// The holder takes the mailing list ID first and the entity ID second, the reverse of this
		// constructor's order.
		return getService().removeSubscription(new MailingListRequestHolder(mailingListId,entityId));
	}

}
