/*
 * Holds a boolean reply; getResult returns false if d was never set.
 */
package com.weldenix.activity.network.holders;

public class SessionResult {

    private boolean d;

    public boolean getResult() {
        return d;
    }
}
