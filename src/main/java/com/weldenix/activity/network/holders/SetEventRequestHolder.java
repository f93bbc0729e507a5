/*
 * Wraps any ISearchType payload so that it is serialized under the JSON key "e".
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class SetEventRequestHolder {

    @SerializedName("e")
    ISearchType event;

    public SetEventRequestHolder(ISearchType Event) {
        event = Event;
    }
}
