/*
 * Fetches the calendar list for one entity through the service interface. It also names a
 * per-entity cache key and a one-hour lifetime, so callers can reuse the result.
 */
package com.weldenix.activity.data.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.CalendarRequestHolder;
import com.weldenix.activity.network.holders.VeetroCalendar;

public class CalendarsRequest extends RetrofitSpiceRequest<VeetroCalendar.List, WeldenixApiInterface> implements CachedRequest {
    /**
     * Built once in the constructor from the entity id. Both the network call and the cache key
     * read it, so each request stays tied to one entity.
     */
    CalendarRequestHolder requestHolder;

    public CalendarsRequest(int entityId) {
        super(VeetroCalendar.List.class, WeldenixApiInterface.class);
        requestHolder = new CalendarRequestHolder(entityId);

    }

    @Override
    public VeetroCalendar.List loadDataFromNetwork() throws Exception {
        return getService().getCalendars(requestHolder);
    }

    @Override
    public String getCacheKey() {
        // The key embeds the holder's entity id, so one calendar list is cached per id; a holder
        // for entity 42 gives "calendars-42".
        return "calendars-" + requestHolder.getEntityID();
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
