/*
 * Fetches the list of support case types from getSupportCaseTypes. It takes no parameters, so
 * every instance sends the same request and returns a SupportCaseType.List.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SupportCaseType;

public class SupportCaseTypesRequest extends RetrofitSpiceRequest<SupportCaseType.List, WeldenixApiInterface> {

    public SupportCaseTypesRequest() {
        super(SupportCaseType.List.class, WeldenixApiInterface.class);
    }

    @Override
    public SupportCaseType.List loadDataFromNetwork() throws Exception {
        return getService().getSupportCaseTypes();
    }

}
