/*
 * Carries an entry id, plus a full-details flag that stays false when the one-argument constructor
 * is used.
 */
package com.weldenix.activity.network.holders;

public class GetItemRequest {
    private int EntryID;
    private boolean fullDetails;

    public GetItemRequest(int entryId) {
        this.EntryID = entryId;
    }

    public GetItemRequest(int entryId, boolean fullDetails) {
        this.EntryID = entryId;
        this.fullDetails = fullDetails;
    }
}
