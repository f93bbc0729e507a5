/*
 * Fetches the mailing lists tied to one entity ID. The ID is wrapped in a calendar request holder
 * that is built once at construction.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.CalendarRequestHolder;
import com.weldenix.activity.network.holders.MailingList;

public class MailingListsByRelationRequest extends RetrofitSpiceRequest<MailingList.List, WeldenixApiInterface> {
	
	CalendarRequestHolder requestHolder;

	public MailingListsByRelationRequest(int id) {
		super(MailingList.List.class, WeldenixApiInterface.class);
		requestHolder = new CalendarRequestHolder(id);
		
	}

	@Override
	public MailingList.List loadDataFromNetwork() throws Exception {
		return getService().getMailingListsByRelation(requestHolder);
	}
	
	public String getCacheKey() {
		// The key carries the holder's entity ID, so each entity's lists are cached under their
		// own entry.
		return "mailinglists-"+requestHolder.getEntityID();		
	}
	
	// one week
	public long getCacheDuration() {
		return 604800000L;
	}

}
