/*
 * Fetches the recently accessed items described by a history holder, wrapping it in a general
 * request holder on each load.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.ViewHistory;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GeneralRequestHolder;
import com.weldenix.activity.network.holders.HistoryRequestHolder;

public class RecentActivitiesRequest extends RetrofitSpiceRequest<ViewHistory.List, WeldenixApiInterface> {
	
	private HistoryRequestHolder request;
	

	public RecentActivitiesRequest(HistoryRequestHolder req) {
		super(ViewHistory.List.class, WeldenixApiInterface.class);
		// The holder reference is kept as passed in, so later changes to it affect the next load.
		request = req;
	}	
	
	@Override
	public ViewHistory.List loadDataFromNetwork() throws Exception {
		return getService().getRecentlyAccessed(new GeneralRequestHolder(request));
	}
	
	public String getCacheKey() { 
		// A fixed key, so every instance shares one cache entry whatever its holder contains.
		return "recently-accessed";
	}
	
	public long getCacheDuration() { 
		return -1;
	}
	
	public void incrementStartIndex() { 
	}
}
