/*
 * Receives an untyped reply body; getResponse returns field d, or null if it was never set.
 */
package com.weldenix.activity.network.holders;

public class ResponseHolder {

    private Object d;

    public Object getResponse() {
        return d;
    }
}
