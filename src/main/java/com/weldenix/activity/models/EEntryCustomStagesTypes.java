/*
 * Numbers two custom stage kinds; both constants use the int constructor, so their type string
 * stays null.
 */
package com.weldenix.activity.models;

public enum EEntryCustomStagesTypes {

    Priority(1),
    SupportCase(2);

    public int value;
    public String type;

    EEntryCustomStagesTypes(int value) {
        this.value=value;
    };

    EEntryCustomStagesTypes(String type) {
        this.type=type;
    };

}
