/*
 * Holds the server's answer to a Google sign-in: a result code, a message, a session key and the
 * signed-in user. It exposes the session key, email and entity id through the session interfaces
 * it implements.
 */
package com.weldenix.activity.data.network.sso;

import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.holders.ISearchType;
import com.weldenix.activity.presentation.models.SessionViewModel;

public class GoogleSignInResponseDTO implements ISearchType, SessionViewModel {

    /**
     * Values compared against Code. Only CODE_SUCCESS (1) makes isSuccessful true, and the numbers
     * must match what the server sends.
     */
    public static final int CODE_NOT_FOUND = 0;
    public static final int CODE_ACCOUNT_DISABLED = 2;
    public static final int CODE_INPUT_ERROR = 3;
    public static final int CODE_SUCCESS = 1;
    public static final int CODE_SYSTEM_ERROR = 4;

    /**
     * Gson, which the request relies on, matches fields by name by default, so renaming these
     * stops them being filled from the response.
     */
    private int AccountID;
    private String AccountName;

    private String AdditionalInfoEncrypted;
    private int Code;
    private String Message;
    private String SessionKey;
    private Entity User;

    @Override
    public String toString() {
        // Returns the server message, so printing or displaying the object shows that text, which
        // may be null.
        return Message;
    }

    public boolean isSuccessful() {
        return Code == CODE_SUCCESS;
    }

    public Entity getUser() {
        return User;
    }

    @Override
    public String getSessionKey() {
        return SessionKey;
    }

    /**
     * Falls back to "" when no user was returned, so callers get no null pointer from a missing
     * user.
     */
    @Override
    public String getEmail() { return (User != null) ? User.getEmail() : "";    }

    /**
     * Falls back to 0 when no user was returned.
     */
    @Override
    public int getEntityID() { return (User != null) ? User.getEntityID() : 0; }

    public String getMessage() {
        return Message;
    }

}
