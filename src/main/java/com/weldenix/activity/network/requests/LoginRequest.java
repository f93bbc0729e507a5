/*
 * Sends the login holder to the service and returns the resulting session.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Session;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.UserLoginRequest;

public class LoginRequest extends RetrofitSpiceRequest<Session, WeldenixApiInterface> {
	
	private UserLoginRequest holder; 

	public LoginRequest(UserLoginRequest holder) {
		super(Session.class, WeldenixApiInterface.class);
		this.holder = holder;
	}

	@Override
	public Session loadDataFromNetwork() throws Exception {
		return getService().login2(holder);
	}
	
	public String getCacheKey() {
		// A fixed key, so every login request shares one cache entry.
		return "session";
	}	
}
