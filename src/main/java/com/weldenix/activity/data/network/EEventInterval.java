/*
 * Pairs each Event interval constant, which is sent as the id, with the label that toString
 * returns for display.
 */
package com.weldenix.activity.data.network;

import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.widgets.Identifiable;

/**
 * Recurrence types; the id is the server's Event IntervalType. NONE, the first, is the default.
 */
public enum EEventInterval implements Identifiable {

    NONE(Event.INTERVAL_TYPE_NONE, "None"),
    DAILY(Event.INTERVAL_TYPE_DAILY, "Daily"),
    WEEKLY(Event.INTERVAL_TYPE_WEEKLY, "Weekly"),
    MONTHLY(Event.INTERVAL_TYPE_MONTHLY, "Monthly"),
    YEARLY(Event.INTERVAL_TYPE_YEARLY, "Yearly");

    private final int id;
    private final String name;

    private EEventInterval(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Returning the label lets an ArrayAdapter or any code that calls toString show the
        // constant directly.
        return name;
    }
}
