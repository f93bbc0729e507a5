/*
 * Parameter object for fetching an initial event, sent wrapped in GetInitialEventRequestHolder;
 * the no-argument constructor leaves every field 0.
 */
package com.weldenix.activity.network.holders;

public class GetInitialEventRequest {
	private int InitType;
	private int EntryID_Parent;
	private int Relation;
	private int LeadID;
	private int CalendarID;
	
	public GetInitialEventRequest() {
		
	}
	
	public GetInitialEventRequest(int InitType, int EntryID_Parent, int Relation, int LeadID, int CalendarID) {
		this.InitType = InitType;
		this.EntryID_Parent = EntryID_Parent;
		this.Relation = Relation;
		this.LeadID = LeadID;
		this.CalendarID = CalendarID;
	}

}
