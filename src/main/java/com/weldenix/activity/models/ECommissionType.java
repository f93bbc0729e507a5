/*
 * Pairs each commission kind with the integer code returned by getType.
 */
package com.weldenix.activity.models;

/**
 * Commission Type Enum
 */
public enum ECommissionType {
    None(0),
    FixedAmount(1),
    Percentage(2);

    public int type;

    ECommissionType(int type) {
        this.type = type;
    };
    public int getType() {
        return type;
    }
}
