/*
 * Fetches the mailing lists from the service with no parameters and stores them under one fixed
 * cache key.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.MailingList;

public class MailingListsRequest extends RetrofitSpiceRequest<MailingList.List, WeldenixApiInterface> {

	public MailingListsRequest() {
		super(MailingList.List.class, WeldenixApiInterface.class);
	}

	@Override
	public MailingList.List loadDataFromNetwork() throws Exception {
		return getService().getMailingLists();
	}
	
	public String getCacheKey() {
		// The request has no parameters, so all instances share this single entry.
		return "mailinglists";
	}
	
	// one week
	public long getCacheDuration() {
		return 604800000L;
	}
}
