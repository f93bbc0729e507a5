/*
 * Holds a single lead id, fixed when the holder is built.
 */
package com.weldenix.activity.network.holders;

/**
 * ViewModel to get lead[GET]
 */
public class GetLeadRequestHolder {
    private int LeadID;

    public GetLeadRequestHolder(int leadId) {
        this.LeadID = leadId;
    }
}
