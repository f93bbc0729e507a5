package com.weldenix.activity.models;

import java.util.ArrayList;

/**
 * A key and its value, such as a translation from GetTranslations.
 */
public class KeyValuePair {
    private String Key;
    private String Value;

    private KeyValuePair() {
    }

    public String getKey() {
        return Key;
    }

    public String getValue() {
        return Value;
    }

    public static class List extends ArrayList<KeyValuePair> {

    }
}
