/*
 * Contract for a request that reports its own cache key and cache duration.
 */
package com.weldenix.activity.network.requests;

public interface CachedRequest
{
   String getCacheKey();
   long getCacheDuration();
}
