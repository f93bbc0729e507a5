/*
 * Holds project entry option bits (powers of two from 0x2 to 0x20) that combine into one int with
 * OR; None is 0 and sets no bit.
 */
package com.weldenix.activity.models;

public enum EProjectEntryFlags {
    None(0x0),
    DisableAutoTimeline(0x2),
    DisableAutoProgress(0x4),
    HasPhases(0x8),
    ToDosAffectProgress(0x10),
    ToDosInheritTriggers(0x20);

    public int type;

    EProjectEntryFlags(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
