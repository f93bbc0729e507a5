/*
 * Wraps any ISearchType payload so that it is serialized under the JSON key "prop".
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class ProposalRequestHolder {

    @SerializedName("prop")
    ISearchType proposal;

    public ProposalRequestHolder(ISearchType type) {
        proposal = type;
    }
}
