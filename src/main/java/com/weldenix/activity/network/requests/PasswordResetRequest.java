/*
 * Sends an email address to the service's password reset call and returns its Boolean reply. The
 * address is wrapped in a holder when the request is built.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.EmailRequestHolder;

public class PasswordResetRequest extends RetrofitSpiceRequest<Boolean, WeldenixApiInterface> {

	private EmailRequestHolder request;

	public PasswordResetRequest(String email) {
		super(Boolean.class, WeldenixApiInterface.class);
		
		request=new EmailRequestHolder(email);
		
	}

	@Override
	public Boolean loadDataFromNetwork() throws Exception {
		return getService().sendPasswordReset(request);
	}
}
