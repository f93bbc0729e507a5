/*
 * Wraps a notation request holder in a list request holder and returns the matching notation
 * results. It has no latch, cache key or retry setting of its own.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetNotationListRequestHolder;
import com.weldenix.activity.network.holders.NotationRequestHolder;

public class NotationListRequest extends RetrofitSpiceRequest<Discussion2.Results, WeldenixApiInterface> {
	
	/**
	 * Stored as given and wrapped anew on each load.
	 */
	NotationRequestHolder request;
	
	public NotationListRequest(NotationRequestHolder request) {
		super(Discussion2.Results.class, WeldenixApiInterface.class);
		this.request = request;
	}	
	
	@Override
	public Discussion2.Results loadDataFromNetwork() throws Exception {
		return getService().getNotationList(new GetNotationListRequestHolder(request));
	}
}
