package com.weldenix.activity.presentation.models;

import com.weldenix.activity.data.network.EEntryUnit;
import com.weldenix.activity.widgets.Identifiable;

/**
 * Unit in which a task's estimated duration is typed; ids are those of EEntryUnit.
 */
public enum EstimatedDurationUnit implements Identifiable {

    HOURS(EEntryUnit.HOUR.getId(), "Hours"),
    DAYS(EEntryUnit.DAY.getId(), "Days");

    private final int id;
    private final String name;

    private EstimatedDurationUnit(int id, String name) {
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
