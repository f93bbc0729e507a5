package com.weldenix.activity.util;

import java.security.GeneralSecurityException;

/**
 * Decrypts the session's additional info. The cipher and key are not part of this code, so
 * decrypt always fails; nothing calls it yet.
 */
public class Crypt {

    public Crypt() {
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        throw new GeneralSecurityException("Crypt is not configured: cipher and key are unknown");
    }
}
