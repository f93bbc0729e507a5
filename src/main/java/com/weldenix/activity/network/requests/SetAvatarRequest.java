/*
 * Wraps an avatar in a holder and sends it to the service's setAvatar call, returning the avatar
 * the service replies with.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Avatar;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetAvatarRequestHolder;

public class SetAvatarRequest extends RetrofitSpiceRequest<Avatar, WeldenixApiInterface> {
	
	/**
	 * Stored as given at construction and wrapped anew on each load.
	 */
	private Avatar mAvatar;

	public SetAvatarRequest(Avatar a) {
		super(Avatar.class, WeldenixApiInterface.class);	
		mAvatar=a;
		
	}

	@Override
	public Avatar loadDataFromNetwork() throws Exception {
		return getService().setAvatar(new SetAvatarRequestHolder(mAvatar));
	}

}
