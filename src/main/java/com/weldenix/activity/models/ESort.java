/*
 * Names the sort orders, each carrying the string that getValue returns, which here always equals
 * the constant's own name.
 */
package com.weldenix.activity.models;

public enum  ESort {
    Priority("Priority"),
    Due("Due"),
    Start("Start"),
    DateCreated("DateCreated"),
    Hierarchy("Hierarchy"),
    DateLastModified("DateLastModified");

    public String value;

    ESort(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
