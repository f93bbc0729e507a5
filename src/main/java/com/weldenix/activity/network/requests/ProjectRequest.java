/*
 * Loads a project by ID and, when marked detailed, attaches its linked lead and parent entry
 * through further service calls. Both the latch and the detail flag are set by setters before
 * execution.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetItemRequest;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;
import com.weldenix.activity.network.holders.ProjectResponse;

import java.util.concurrent.CountDownLatch;

public class ProjectRequest extends RetrofitSpiceRequest<ProjectResponse, WeldenixApiInterface> {
	
	private int id;
	private CountDownLatch latch;
	private boolean isDetailed;
	
	public ProjectRequest(int id) {
		super(ProjectResponse.class, WeldenixApiInterface.class);
		this.id=id;
	}
	
	@Override
	public ProjectResponse loadDataFromNetwork() throws Exception {
		ProjectResponse resp = getService().getProject(new GetItemRequest(id));
		
		// This wait comes after the project fetch, so only the follow-up lookups are held back
		// until the latch reaches zero.
		if (latch!=null) {
			latch.await();
		}
		
		if (isDetailed) { 
			// An ID of zero marks no link. Both lookups are independent, so a project with lead 4
			// and parent 8 costs three calls.
			if (resp.getLeadID()!=0) {
				LeadResponse lead = getService().getLead(new GetLeadRequestHolder(resp.getLeadID()));
				resp.setLeadObject(lead);
			}
			if (resp.getParentId()!=0) { 
				EntrySearchResponse entryResponse = getService().getEntry(new GetItemRequest(resp.getParentId(),false));
				resp.setParentEntry(entryResponse);			
			}		
		}			
		
		return resp;
	}
	
	public void setDetailed(boolean value) {
		isDetailed = value;
	}
	
	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}
	
	public CountDownLatch getLatch() {
		return latch;
	}

}
