/*
 * Lets a request name the key and lifetime its result is cached under.
 */
package com.weldenix.activity.data.network.requests;

public interface CachedRequest {
    public String getCacheKey ();
    public long getCacheDuration ();
}
