/*
 * Fetches a single lead by ID, optionally after waiting on a latch. It supplies a per-lead cache
 * key and a lifetime through the CachedRequest contract.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;

import java.util.concurrent.CountDownLatch;

public class LeadRequest extends RetrofitSpiceRequest<LeadResponse, WeldenixApiInterface> implements com.weldenix.activity.data.network.requests.CachedRequest {
	
	private int id;
	private CountDownLatch latch;
	
	public LeadRequest(int id) {
		super(LeadResponse.class, WeldenixApiInterface.class);
		this.id=id;
	}
	
	public LeadRequest(int id, CountDownLatch l) {
		super(LeadResponse.class, WeldenixApiInterface.class);
		this.id=id;
		latch = l;
	}

	@Override
	public LeadResponse loadDataFromNetwork() throws Exception {
		if (latch!=null) {
			// Blocks the worker until the latch is counted down to zero.
			latch.await();
		}
		return getService().getLead(new GetLeadRequestHolder(id));
	}
	
	@Override
	public String getCacheKey() {
		// Lead 42 maps to "lead-42", so each lead gets its own cache entry.
		return "lead-"+id;
	}
	
	// one hour
	@Override
	public long getCacheDuration() {
		return 3600000L;
	}

}
