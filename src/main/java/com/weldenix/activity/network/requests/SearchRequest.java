/*
 * Passes a prepared search holder straight to the service's search call and returns the result
 * set. There is no cache key, latch or extra lookup.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.SearchIndexResultSet;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SearchRequestHolderWrapper;

public class SearchRequest extends RetrofitSpiceRequest<SearchIndexResultSet, WeldenixApiInterface> {

	private SearchRequestHolderWrapper holder;

	public SearchRequest(SearchRequestHolderWrapper r) {
		super(SearchIndexResultSet.class, WeldenixApiInterface.class);
		holder=r;
	}

	@Override
	public SearchIndexResultSet loadDataFromNetwork() throws Exception {
		return getService().search(holder);
	}
}
