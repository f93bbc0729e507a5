/*
 * Holds a session result with a code, message, session key, user entity and encrypted extra info,
 * and exposes the key, email and entity ID through SessionViewModel. Email and entity ID fall back
 * to an empty string and 0 when no user is attached, so callers get values rather than a null
 * dereference.
 */
package com.weldenix.activity.models;

import android.text.TextUtils;

import com.weldenix.activity.presentation.models.SessionViewModel;
import com.weldenix.activity.util.Crypt;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class Session implements SessionViewModel {

    public static final int CODE_SUCCESS = 1;

    private String AdditionalInfoEncryped;

    private int Code;

    private String Message;

    private String SessionKey;

    private Entity User;

    private String __type;

    // Decrypts the additional info sent with the session, or returns an empty string if there is none.
    public String getAdditionalInfo() throws GeneralSecurityException, IOException {
        String decrypted = "";
        if (!TextUtils.isEmpty(AdditionalInfoEncryped)) {
            // Each call builds a new Crypt and decrypts again. Any GeneralSecurityException or
            // IOException from decryption propagates to the caller instead of yielding the empty
            // string.
            Crypt crypt = new Crypt();
            decrypted = crypt.decrypt(AdditionalInfoEncryped);
        }

        return decrypted;
    }

    public int getCode() {
        return Code;
    }

    @Override
    public String getSessionKey() {
        return SessionKey;
    }

    @Override
    public String getEmail() {
        return User != null ? User.getEmail() : "";
    }

    @Override
    public int getEntityID() {
        return User != null ? User.getEntityID() : 0;
    }


    public Entity getUser() {
        return User;
    }

    public String getMessage() {
        return Message;
    }

}
