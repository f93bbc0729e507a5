/*
 * Declares getId, which returns an int identifier for implementing types.
 */
package com.weldenix.activity.widgets;

public interface Identifiable {
    public int getId();
}
