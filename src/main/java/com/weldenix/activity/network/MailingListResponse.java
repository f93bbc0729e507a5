/*
 * Wraps a list of MailingList items that arrives under the JSON key d and is exposed through
 * getResults.
 */
package com.weldenix.activity.network;

import com.weldenix.activity.network.holders.MailingList;

import java.util.List;

public class MailingListResponse {

    private List<MailingList> d;

    public List<MailingList> getResults() {
        return d;
    }
}
