/*
 * Wraps any ISearchType payload, such as a ProjectResponse, under the JSON key "p".
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class SetProjectRequestHolder {

    @SerializedName("p")
    ISearchType project;

    public SetProjectRequestHolder(ISearchType project) {
        this.project = project;
    }
}
