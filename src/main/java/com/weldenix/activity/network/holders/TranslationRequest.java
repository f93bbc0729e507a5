/*
 * Fetches translation key-value pairs through the Retrofit service's getTranslations, sending the
 * holder given at construction as the argument.
 */
package com.weldenix.activity.network.holders;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.KeyValuePair;
import com.weldenix.activity.network.WeldenixApiInterface;

public class TranslationRequest extends RetrofitSpiceRequest<KeyValuePair.List, WeldenixApiInterface> {

    private TranslationRequestHolder holder;

    public TranslationRequest(TranslationRequestHolder holder) {
        super(KeyValuePair.List.class, WeldenixApiInterface.class);
        this.holder = holder;
    }

    @Override
    public KeyValuePair.List loadDataFromNetwork() throws Exception {
        return getService().getTranslations(holder);
    }

    /**
     * Returns the same key for every instance whatever keys the holder carries, so results for
     * different key sets share one cache entry.
     */
    public String getCacheKey() {
        return "translations";
    }

    // one week in milliseconds
    public long getCacheDuration() {
        return 604800000L;
    }
}
