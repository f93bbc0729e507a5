/*
 * Holds a last-updated UTC string and a fetch size, both fixed at construction with no getters.
 */
package com.weldenix.activity.network.holders;

public class UpdatedEntityRequestHolder {
    private String LastUpdatedUtc;
    private int FetchSize;

    public UpdatedEntityRequestHolder(String lastUpdatedUtc, int fetchSize) {
        LastUpdatedUtc = lastUpdatedUtc;
        FetchSize = fetchSize;
    }
}
