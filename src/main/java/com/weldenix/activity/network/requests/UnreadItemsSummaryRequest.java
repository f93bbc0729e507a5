/*
 * Fetches a summary of unread items changed since a given UTC time string through
 * getUnreadCalendarViewItems. The time string is stored as given and is wrapped in an
 * UnreadItemsRequestHolder only when the request runs.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.UnreadItemsSummary;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.UnreadItemsRequestHolder;

public class UnreadItemsSummaryRequest extends RetrofitSpiceRequest<UnreadItemsSummary.Results, WeldenixApiInterface> {

    private String modifiedSinceUtc;

    public UnreadItemsSummaryRequest(String modifiedSinceUtc) {
        super(UnreadItemsSummary.Results.class, WeldenixApiInterface.class);
        this.modifiedSinceUtc = modifiedSinceUtc;
    }

    @Override
    public UnreadItemsSummary.Results loadDataFromNetwork() throws Exception {
        return getService().getUnreadCalendarViewItems(new UnreadItemsRequestHolder(modifiedSinceUtc));
    }

    /**
     * The key is the same for every modifiedSinceUtc value, so results for different times share
     * one cache entry.
     */
    public String getCacheKey() {
        return "recently-accessed";
    }

    public long getCacheDuration() {
        return -1;
    }

}
