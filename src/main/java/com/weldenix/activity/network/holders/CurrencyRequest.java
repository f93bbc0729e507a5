/*
 * Fetches the currency symbol string through the Retrofit service as a RoboSpice request and
 * returns it in a StringResponseHolder. A fixed cache key means every instance reuses the same
 * cached value.
 */
package com.weldenix.activity.network.holders;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

public class CurrencyRequest extends RetrofitSpiceRequest<StringResponseHolder, WeldenixApiInterface> {

    public CurrencyRequest() {
        super(StringResponseHolder.class, WeldenixApiInterface.class);
    }

    @Override
    public StringResponseHolder loadDataFromNetwork() throws Exception {
        return getService().getCurrencySymbol();
    }

    public String getCacheKey() {
        return "currency-string";
    }

    // one week
    public long getCacheDuration() {
        // 604800000 ms is 7 days of 86,400,000 ms each.
        return 604800000L;
    }
}
