/*
 * Fetches the tags defined for one entry type from getTags and supplies a per-type cache key and a
 * one-week cache duration. The type string is wrapped in a TypeRequestHolder once, in the
 * constructor, and that holder is both the request body and the source of the cache key.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.holders.TypeRequestHolder;

public class TagsRequest extends RetrofitSpiceRequest<Tag.List, WeldenixApiInterface> {

    private TypeRequestHolder request;

    /**
     * These are the type strings a caller can pass to the constructor, which hands them to
     * TypeRequestHolder.
     */
    public static final String TYPE_SUPPORT_CASE = "Support_Case";

    public static final String TYPE_TODO = "ToDo";

    public static final String TYPE_JOURNAL = "Journal";

    public static final String TYPE_LEAD = "Lead";

    public static final String TYPE_PROJECT = "Project";

    public static final String TYPE_PRODUCT = "Product";

    public static final String TYPE_ENTITY = "Entity";

    public static final String TYPE_EVENT = "Event";

    public TagsRequest(String type) {
        super(Tag.List.class, WeldenixApiInterface.class);
        request = new TypeRequestHolder(type);
    }

    @Override
    public Tag.List loadDataFromNetwork() throws Exception {
        return getService().getTags(request);
    }

    /**
     * The key includes the type, so each type gets its own cache entry. For example, TYPE_LEAD
     * gives "tags-request Lead".
     */
    public String getCacheKey() {
        return "tags-request " + request.getType();
    }

    public long getCacheDuration() {
        return DurationInMillis.ONE_WEEK;
    }
}
