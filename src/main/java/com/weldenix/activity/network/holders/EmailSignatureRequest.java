/*
 * RoboSpice request that fetches the email signature through the Retrofit WeldenixApiInterface
 * service and returns it as a StringResponseHolder.
 */
package com.weldenix.activity.network.holders;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

/**
 * Email Signature Request
 */
public class EmailSignatureRequest extends RetrofitSpiceRequest<StringResponseHolder, WeldenixApiInterface> {

    public EmailSignatureRequest() {
        super(StringResponseHolder.class, WeldenixApiInterface.class);
    }

    @Override
    public StringResponseHolder loadDataFromNetwork() throws Exception {
        return getService().getEmailSignature();
    }

    /**
     * The key is a fixed string, so every instance maps to the same cache entry, which
     * getCacheDuration keeps for one week.
     */
    public String getCacheKey() {
        return "email-signature";
    }

    public long getCacheDuration() {
        return DurationInMillis.ONE_WEEK;
    }
}
