/*
 * Maps commission options to the integer codes returned by getType.
 */
package com.weldenix.activity.models;

public enum ECommissionFlag {
    None(1),
    PayForEveryRenewal(2);

    public int type;
    ECommissionFlag(int type) {
        this.type = type;
    };

    public int getType() {
        return type;
    }

}
