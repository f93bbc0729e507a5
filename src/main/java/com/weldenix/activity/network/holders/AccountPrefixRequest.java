/*
 * Fetches the account prefix string through the Retrofit service as a RoboSpice request and
 * returns it in a StringResponseHolder. Every instance uses the same fixed cache key, so they all
 * share one cached value.
 */
package com.weldenix.activity.network.holders;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

public class AccountPrefixRequest extends RetrofitSpiceRequest<StringResponseHolder, WeldenixApiInterface> {

    public AccountPrefixRequest() {
        super(StringResponseHolder.class, WeldenixApiInterface.class);
    }

    @Override
    public StringResponseHolder loadDataFromNetwork() throws Exception {
        return getService().getAccountPrefix();
    }

    public String getCacheKey() {
        return "account-prefix-string";
    }

    // one week
    public long getCacheDuration() {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000.
        return 604800000L;
    }
}
