/*
 * Carries the email, Google id and optional password that are sent in a Google sign-in call.
 */
package com.weldenix.activity.data.network.sso;

public class GoogleSignInRequestDTO {

    private String email;
    private String googleId;
    private String pass;

    public GoogleSignInRequestDTO(String email, String googleId) {
        this.email = email;
        this.googleId = googleId;
        // Starts as an empty string rather than null, so getPassword returns "" until setPassword
        // replaces it.
        pass = "";
    }

    public void setPassword (String passwordEncrypted) {
        pass = passwordEncrypted;
    }

    public CharSequence getPassword() {
        return pass;
    }
}
