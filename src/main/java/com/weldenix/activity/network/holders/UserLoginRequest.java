/*
 * Holds login email and password, whose JSON names Gson takes from SerializedName as "email" and
 * "pass".
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class UserLoginRequest {

    @SerializedName("email")
    public String email;

    @SerializedName("pass")
    public String pass;

    public UserLoginRequest(String email, String pass) {
        this.email = email;
        this.pass = pass;
    }
}
