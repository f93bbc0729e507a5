/*
 * Loads one notation by ID, optionally after waiting on a latch. When marked detailed, it attaches
 * at most one parent: an entry, an entity or a lead. setDetailed must be called before the request
 * runs.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;
import com.weldenix.activity.network.holders.GetItemRequest;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;
import com.weldenix.activity.network.holders.GetNotationRequestHolder;

import java.util.concurrent.CountDownLatch;

public class NotationRequest extends RetrofitSpiceRequest<Discussion2, WeldenixApiInterface> {
	
	private int id;
	private CountDownLatch latch;
	private boolean detailed;
	
	/**
	 * Without a latch, the fetch starts as soon as the request executes.
	 */
	public NotationRequest(int id) {
		super(Discussion2.class, WeldenixApiInterface.class);
		this.id=id;
	}

	public NotationRequest(int id, CountDownLatch l) {
		super(Discussion2.class, WeldenixApiInterface.class);
		this.id=id;
		latch = l;
	}
	
	@Override
	public Discussion2 loadDataFromNetwork() throws Exception {
		if (latch!=null) {
			// Blocks the worker until the latch reaches zero.
			latch.await();
		}
		Discussion2 notation = getService().getNotation(new GetNotationRequestHolder(id));
		
		if (detailed) { 
			// The checks run in order and stop at the first non-zero ID. Entry 5 with lead 9
			// fetches only the entry, and a notation with all three IDs zero gets no parent.
			if (notation.getEntryID()!=0) {
				EntrySearchResponse parentEntry = getService().getEntry(new GetItemRequest(notation.getEntryID(),false));
				notation.setParentEntry(parentEntry);			
			}else if (notation.getEntityID()!=0) {
				Entity parentEntity = getService().getEntity(new GetEntityRequestHolder(notation.getEntityID()));
				notation.setParentEntity(parentEntity);
			}else if (notation.getLeadID()!=0) { 
				LeadResponse lead = getService().getLead(new GetLeadRequestHolder(notation.getLeadID()));
				notation.setParentLead(lead);
			}
		}			
		
		return notation;
	}
	
	public void setDetailed(boolean value) {
		detailed = value;
	}
	
	public boolean isDetailed() {
		return detailed;
	}
}
