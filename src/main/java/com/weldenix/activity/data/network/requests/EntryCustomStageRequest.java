/*
 * Requests the custom stages for one entry type string and caches them under a key built from that
 * type. The default lifetime is one hour, and a shorter lifetime is offered separately.
 */
package com.weldenix.activity.data.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.TypeRequestHolder;

public class EntryCustomStageRequest extends RetrofitSpiceRequest<EntryCustomStage.List, WeldenixApiInterface> implements CachedRequest {
    /**
     * Wraps the type passed to the constructor; the network call and the cache key both read it.
     */
    private TypeRequestHolder request;

    public EntryCustomStageRequest(String type) {
        super(EntryCustomStage.List.class, WeldenixApiInterface.class);
        request = new TypeRequestHolder(type);
    }

    @Override
    public EntryCustomStage.List loadDataFromNetwork() throws Exception {
        return getService().getEntryCustomStages(request);
    }

    @Override
    public String getCacheKey() {
        // One entry per type, so lists for different types are cached apart.
        return "ecs-" + request.getType();
    }

    @Override
    public long getCacheDuration() {
        // one hour
        return 3600000L;
    }

    /**
     * A second lifetime of 15 × 60 × 1000 ms that is not part of CachedRequest, so only code
     * holding this concrete type can pick it.
     */
    public long getShorterCacheDuration() {
        // fifteen minutes
        return 900000L;
    }
}
