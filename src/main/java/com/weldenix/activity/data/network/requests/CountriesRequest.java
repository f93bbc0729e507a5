/*
 * Loads the country list from the service with no parameters and caches it under one fixed key for
 * a week.
 */
package com.weldenix.activity.data.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.CountriesWebsafeResponseHolder;

public class CountriesRequest extends RetrofitSpiceRequest<CountriesWebsafeResponseHolder, WeldenixApiInterface> implements CachedRequest {

    public CountriesRequest() {
        super(CountriesWebsafeResponseHolder.class, WeldenixApiInterface.class);
    }

    @Override
    public CountriesWebsafeResponseHolder loadDataFromNetwork() throws Exception {
        return getService().getCountries();
    }

    @Override
    public String getCacheKey() {
        // A constant key means every instance shares one cache entry, which fits because the
        // request takes no input.
        return "countries-string";
    }

    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000.
     */
    @Override
    public long getCacheDuration() {
        // one week
        return 604800000L;
    }
}
