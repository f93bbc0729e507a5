/*
 * Wraps a single ISearchType payload in field lead as the request body.
 */
package com.weldenix.activity.network.holders;

public class SetLeadRequestHolder {

    private ISearchType lead;

    public SetLeadRequestHolder(ISearchType lead) {
        this.lead = lead;
    }
}
