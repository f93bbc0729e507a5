package com.weldenix.activity.data.network;

import com.weldenix.activity.widgets.Identifiable;

/**
 * How a recurrence ends; the id is the server's Event FrequencyEndType. NEVER, the first, is the
 * default, matching a new Event's 0.
 */
public enum EEventFrequencyEndType implements Identifiable {

    NEVER(0, "Forever"),
    MAX_OCCURENCES(1, "After N occurrences");

    private final int id;
    private final String name;

    private EEventFrequencyEndType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
