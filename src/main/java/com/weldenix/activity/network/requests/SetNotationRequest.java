/*
 * Saves a discussion entry through the setNotation service call and returns the Discussion2 object
 * the server sends back. The held Discussion2 is wrapped in a SetNotationRequestHolder inside
 * loadDataFromNetwork, which RoboSpice calls off the main thread.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetNotationRequestHolder;

public class SetNotationRequest extends RetrofitSpiceRequest<Discussion2, WeldenixApiInterface> {

    private Discussion2 discussion;

    public SetNotationRequest(Discussion2 discussion) {
        super(Discussion2.class, WeldenixApiInterface.class);
        this.discussion = discussion;
    }

    @Override
    public Discussion2 loadDataFromNetwork() throws Exception {
        SetNotationRequestHolder whatever = new SetNotationRequestHolder(discussion);
        return getService().setNotation(whatever);
    }
}
