/*
 * Fetches one page of lead search results described by a holder, optionally after waiting on a
 * latch. Paging works by calling incrementStartIndex between executions, which advances that
 * holder in place.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.PagedLeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GeneralRequestHolder;
import com.weldenix.activity.network.holders.PagedLeadsRequestHolder;

import java.util.concurrent.CountDownLatch;

public class LeadsPagedRequest extends RetrofitSpiceRequest<PagedLeadResponse, WeldenixApiInterface> {
	
	private PagedLeadsRequestHolder requestHolder;
	private CountDownLatch latch;
	
	public LeadsPagedRequest(PagedLeadsRequestHolder holder) {
		super(PagedLeadResponse.class, WeldenixApiInterface.class);
		requestHolder=holder;
	}
	
	public LeadsPagedRequest(PagedLeadsRequestHolder holder, CountDownLatch l ) {
		super(PagedLeadResponse.class, WeldenixApiInterface.class);
		requestHolder=holder;
		latch = l;
	}
	
	@Override
	public PagedLeadResponse loadDataFromNetwork() throws Exception {
		if (latch != null) {
			latch.await();
		}
		return getService().getLeadSearchResults2(new GeneralRequestHolder(requestHolder));
	}
	
	public Object getCacheKey() {
		// Built from the holder's toString at call time, so the key follows the holder's current
		// contents.
		return "entities-paged"+requestHolder.toString();
	}
	
	public long getCacheDuration() {
		return -1;
	}
	
	public void incrementStartIndex() {
		// Moves forward one page: start 0 with fetch size 20 becomes 20, then 40. The holder is
		// changed in place, so anyone else holding it sees the new index.
		requestHolder.setStartIndex(requestHolder.getStartIndex()+requestHolder.getFetchSize());
	}

}
