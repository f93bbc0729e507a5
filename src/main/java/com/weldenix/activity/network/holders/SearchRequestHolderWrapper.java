/*
 * Nests a SearchRequestHolder under the JSON key "q", so the search parameters travel as a single
 * object.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class SearchRequestHolderWrapper {

    @SerializedName("q")
    private SearchRequestHolder q;

    public SearchRequestHolderWrapper(final SearchRequestHolder holder) {
        q = holder;
    }
}
