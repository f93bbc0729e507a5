/*
 * Holds one type string, set at construction and readable through getType.
 */
package com.weldenix.activity.network.holders;

public class TypeRequestHolder {
    private String type;

    public TypeRequestHolder(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
