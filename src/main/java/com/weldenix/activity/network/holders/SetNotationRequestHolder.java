/*
 * Wraps any ISearchType payload so that it is serialized under the JSON key "n".
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class SetNotationRequestHolder {

    @SerializedName("n")
    ISearchType notation;

    public SetNotationRequestHolder(ISearchType Notation) {
        notation = Notation;
    }
}
