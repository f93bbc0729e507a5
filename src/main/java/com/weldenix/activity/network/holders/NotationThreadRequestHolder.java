package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

/**
 * Class uses for wrapping notation id into request
 */
public class NotationThreadRequestHolder {
    /**
     * Serialized as NotationID whatever the Java field is called.
     */
    @SerializedName("NotationID")
    private int notationId;

    public NotationThreadRequestHolder(int notationId) {
        this.notationId = notationId;
    }
}
