package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

/**
 * Object to sent into request for taking list of notations
 */
public class GetNotationListRequestHolder {
    @SerializedName("args")
    ISearchType args;

    /**
     * Any ISearchType holder can be wrapped as the args payload.
     */
    public GetNotationListRequestHolder(ISearchType args) {
        this.args = args;
    }
}
