/*
 * Wraps a GetInitialEventRequest so Gson writes it under the JSON key "arg".
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class GetInitialEventRequestHolder {
	@SerializedName("arg")
	GetInitialEventRequest request;
	
	public GetInitialEventRequestHolder(GetInitialEventRequest arg) {
		this.request = arg;
	}
}
