/*
 * Fetches the lead prefix through the Retrofit service on a RoboSpice request and returns it as a
 * StringResponseHolder.
 */
package com.weldenix.activity.network.holders;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

public class LeadPrefixRequest extends RetrofitSpiceRequest<StringResponseHolder, WeldenixApiInterface> {

    public LeadPrefixRequest() {
        super(StringResponseHolder.class, WeldenixApiInterface.class);
    }

    @Override
    public StringResponseHolder loadDataFromNetwork() throws Exception {
        return getService().getLeadPrefix();
    }

    /**
     * Not an override; the key is a constant, so every instance maps to the same cache entry.
     */
    public String getCacheKey() {
        return "lead-prefix-string";
    }

    // one week in milliseconds
    public long getCacheDuration() {
        // Seven days × 86,400,000 ms per day = 604,800,000 ms.
        return 604800000L;
    }
}
