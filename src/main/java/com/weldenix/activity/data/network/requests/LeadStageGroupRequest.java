/*
 * Loads the lead stage groups through the service's sales-process call and caches them under one
 * fixed key for an hour.
 */
package com.weldenix.activity.data.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.LeadStageGroup;
import com.weldenix.activity.network.WeldenixApiInterface;

public class LeadStageGroupRequest extends RetrofitSpiceRequest<LeadStageGroup.List, WeldenixApiInterface> implements CachedRequest{

    public LeadStageGroupRequest() {
        super(LeadStageGroup.List.class, WeldenixApiInterface.class);
    }

    @Override
    public LeadStageGroup.List loadDataFromNetwork() throws Exception {
        return getService().getSalesProcesses();
    }

    @Override
    public String getCacheKey() {
        // The key is fixed, so all instances share one entry. It must differ from every other
        // request's key, or cached results would mix.
        return "sales-processes";
    }

    /**
     * 3600000 ms is 60 × 60 × 1000.
     */
    @Override
    public long getCacheDuration() {
        // one hour
        return 3600000L;
    }

}
