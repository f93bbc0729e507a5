/*
 * Saves a company through the setCompany service call and returns the Company the server answers
 * with. The constructor keeps the company reference, and loadDataFromNetwork wraps it in a
 * SetCompanyRequestHolder when RoboSpice runs the request.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetCompanyRequestHolder;

public class SetCompanyRequest extends RetrofitSpiceRequest<Company, WeldenixApiInterface> {

    private Company mCompany;

    public SetCompanyRequest(Company pCompany) {
        // Company.class gives RoboSpice the result type, and WeldenixApiInterface.class selects
        // the Retrofit service that getService returns.
        super(Company.class, WeldenixApiInterface.class);
        mCompany = pCompany;
    }

    @Override
    public Company loadDataFromNetwork() throws Exception {
        SetCompanyRequestHolder setRequestHolder = new SetCompanyRequestHolder(mCompany);
        return getService().setCompany(setRequestHolder);
    }
}
