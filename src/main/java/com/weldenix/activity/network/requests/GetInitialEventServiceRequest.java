/*
 * Asks the service for the initial event described by a request object, optionally after waiting
 * on a latch. It keeps the result so that getEventObj can return it after the request has run.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.GetInitialEventRequest;
import com.weldenix.activity.network.holders.GetInitialEventRequestHolder;
import com.weldenix.activity.network.holders.GetInitialEventResponse;

import java.util.concurrent.CountDownLatch;

public class GetInitialEventServiceRequest extends RetrofitSpiceRequest<Event, WeldenixApiInterface> {
	private CountDownLatch latch;
	/**
	 * Stays null until a load gets a non-null response; callers read it through getEventObj.
	 */
	private Event eventDetailObj;
	private GetInitialEventRequest req;
		
	public GetInitialEventServiceRequest(GetInitialEventRequest obj) {
		super(Event.class, WeldenixApiInterface.class);		
		req = obj;
		// With no retry policy, a failure is not retried.
		this.setRetryPolicy(null);
	}
	
	public GetInitialEventServiceRequest(GetInitialEventRequest obj, CountDownLatch l) {
		super(Event.class, WeldenixApiInterface.class);		
		req = obj;
		latch = l;
		this.setRetryPolicy(null);
	}

	@Override
	public Event loadDataFromNetwork() throws Exception {
		if (latch!=null) {
			latch.await();
		}
		GetInitialEventResponse resp = getService().internalGetInitEvent(new GetInitialEventRequestHolder(req));
		Event evt = null;
		// A null response yields a null result and leaves eventDetailObj as it was.
		if (resp!=null) {
			evt = resp.getInitialEvent();
			eventDetailObj = resp.getInitialEvent();
		}
		
		return evt;
	}
	
	public Event getEventObj() {
		return eventDetailObj;
	}

}
