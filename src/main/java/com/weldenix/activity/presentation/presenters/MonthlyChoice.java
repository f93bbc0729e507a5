/*
 * Pairs an integer id, exposed through Identifiable, with a display string for one monthly
 * recurrence option, and toString returns that string so any list that calls toString shows it.
 */
package com.weldenix.activity.presentation.presenters;

import com.weldenix.activity.widgets.Identifiable;

public class MonthlyChoice implements Identifiable {
    private int mId;
    private String mRepresentation;

    public MonthlyChoice(int id, String representation) {
        mId = id;
        mRepresentation = representation;
    }

    @Override public int getId() {
        return mId;
    }

    public String getRepresentation() {
        return mRepresentation;
    }

    public void setRepresentation(String mRepresentation) {
        this.mRepresentation = mRepresentation;
    }

    @Override public String toString() {
        return mRepresentation;
    }
}
