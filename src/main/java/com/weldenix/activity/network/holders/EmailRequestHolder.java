package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

/**
 * Holds an email address to be used across API calls maintaining the format
 * of the expected request
 */
public class EmailRequestHolder {
    /**
     * Gson writes this under the key "email" in the request body.
     */
    @SerializedName("email")
    private String email;

    public EmailRequestHolder(String email){
        this.email = email;
    }
}
