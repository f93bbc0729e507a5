/*
 * Request body naming an entity by ID; the one-argument constructor leaves fullDetails false.
 */
package com.weldenix.activity.network.holders;

public class GetEntityRequestHolder {
	private int EntityID;
	private boolean fullDetails;
	
	public GetEntityRequestHolder(int id) {
		this.EntityID = id;
		this.fullDetails = false;
	}
	
	public GetEntityRequestHolder(int id, boolean fullDetails){
		this.EntityID = id;
		this.fullDetails = fullDetails;
	}
}
