package com.weldenix.activity.data.network;

public class CacheConfiguration {
    /**
     * One hour cache by default
     */
    public static final long CACHE_DURATION_DEFAULT = 1000 * 60 * 60;
}
