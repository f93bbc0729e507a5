/*
 * Binds a server response whose "d" member is a list of calendars, exposing it as getResults.
 */
package com.weldenix.activity.network.holders;

import java.util.List;

public class CalendarsResponse {

    private List<VeetroCalendar> d;

    public List<VeetroCalendar> getResults() {
        return d;
    }

    public void setResults(List<VeetroCalendar> results) {
        this.d = results;
    }
}
