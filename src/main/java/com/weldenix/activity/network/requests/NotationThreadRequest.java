/*
 * Fetches the notation thread response for one ID. The request holder is built once in the
 * constructor and sent unchanged on each load.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.NotationThreadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.NotationThreadRequestHolder;

public class NotationThreadRequest extends RetrofitSpiceRequest<NotationThreadResponse, WeldenixApiInterface> {
	
	/**
	 * Created once, so repeated executions send the same holder.
	 */
	NotationThreadRequestHolder requestHolder;

	public NotationThreadRequest(int id) {
		super(NotationThreadResponse.class, WeldenixApiInterface.class);
		requestHolder = new NotationThreadRequestHolder(id);
	}	
	
	@Override
	public NotationThreadResponse loadDataFromNetwork() throws Exception {
		return getService().getNotationThread(requestHolder);
	}
}
