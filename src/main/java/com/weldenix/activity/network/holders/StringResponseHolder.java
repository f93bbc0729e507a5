/*
 * Holds a string reply in d; getString returns it and setD replaces it.
 */
package com.weldenix.activity.network.holders;

public class StringResponseHolder {

    private String d;

    public String getString() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

}
