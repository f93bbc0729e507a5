/*
 * Holds one modified-since UTC timestamp string, fixed at construction, without getters.
 */
package com.weldenix.activity.network.holders;

public class UnreadItemsRequestHolder {

    private String modifiedSinceUtc;

    public UnreadItemsRequestHolder(String modifiedSinceUtc) {
        this.modifiedSinceUtc = modifiedSinceUtc;
    }
}
