/*
 * Wraps a reply payload of any ISearchType type so that it is serialized under the JSON key "r".
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class SetMessageAgainstEntryRequestHolder {
    @SerializedName("r")
    ISearchType reply;

    public SetMessageAgainstEntryRequestHolder(ISearchType reply) {
        this.reply = reply;
    }
}
