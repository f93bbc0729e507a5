/*
 * Loads one event by ID through the Retrofit service. When marked detailed, it also attaches the
 * event's linked lead and parent entry, each through a further blocking call. Call setDetailed
 * before execution, because the flag is read when the request runs.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.GetItemRequest;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;

import java.util.concurrent.CountDownLatch;

public class EventRequest extends RetrofitSpiceRequest<Event, WeldenixApiInterface> {
	
	private int id;
	private CountDownLatch latch;
	private boolean detailed;
	
	public EventRequest(int id) {
		super(Event.class, WeldenixApiInterface.class);
		this.id=id;
		// With no retry policy, a failed fetch is reported rather than retried.
		this.setRetryPolicy(null);
	}
	
	public EventRequest(int id, CountDownLatch latch) {
		super(Event.class, WeldenixApiInterface.class);
		this.id=id;
		this.latch = latch;
		this.setRetryPolicy(null);
	}

	@Override
	public Event loadDataFromNetwork() throws Exception {
		if (latch!=null) {
			// Blocks the worker until the latch reaches zero, holding this fetch back until other
			// work counts it down.
			latch.await();
		}
		Event event = getService().getEvent(new GetItemRequest(this.id));
		
		if (detailed) { 
			// An ID of zero marks no link. The two lookups are independent, so an event with lead
			// 7 and parent entry 3 costs three service calls.
			if (event.getLeadID()!=0) {
				LeadResponse lead = getService().getLead(new GetLeadRequestHolder(event.getLeadID()));
				event.setLeadObject(lead);
			}
			if (event.getEntryID_Parent()!=0) { 
				EntrySearchResponse parentEntry = getService().getEntry(new GetItemRequest(event.getEntryID_Parent(),false));
				event.setParentEntry(parentEntry);			
			}		
		}			
		
		return event;
	}
	
	public void setDetailed(boolean value) {
		detailed = value;
	}
	
	public boolean isDetailed() {
		return detailed;
	}
}
