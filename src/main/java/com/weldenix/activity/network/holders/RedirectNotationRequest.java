/*
 * A RoboSpice request that sends a RedirectNotationRequestHolder through WeldenixApiInterface and
 * returns the server's reply as a ResponseHolder.
 */
package com.weldenix.activity.network.holders;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

public class RedirectNotationRequest extends RetrofitSpiceRequest<ResponseHolder, WeldenixApiInterface> {

    private RedirectNotationRequestHolder holder;

    public RedirectNotationRequest(RedirectNotationRequestHolder holder) {
        super(ResponseHolder.class, WeldenixApiInterface.class);
        this.holder = holder;
    }

    @Override
    public ResponseHolder loadDataFromNetwork() throws Exception {
        return getService().redirectNotation(holder);
    }
}
