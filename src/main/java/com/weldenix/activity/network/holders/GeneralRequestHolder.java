package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

/**
 * General Request Holder
 * Wraps an entity for transmission.
 */
public class GeneralRequestHolder {
    /**
     * The entity is sent under the single-letter key "e".
     */
    @SerializedName("e")
    ISearchType entity;

    public GeneralRequestHolder(ISearchType e) {
        this.entity = e;
    }
}
