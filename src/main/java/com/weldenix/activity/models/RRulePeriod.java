/*
 * Holds the start and end of a period as unparsed UTC strings; toString joins them as "start -
 * end" and prints "null" for either side that is unset.
 */
package com.weldenix.activity.models;

public class RRulePeriod {

    private String StartUtcString;
    private String EndUtcString;

    public String getStartUtcString() {
        return StartUtcString;
    }

    public void setStartUtcString(String startUtcString) {
        StartUtcString = startUtcString;
    }

    public String getEndUtcString() {
        return EndUtcString;
    }

    public void setEndUtcString(String endUtcString) {
        EndUtcString = endUtcString;
    }

    @Override
    public String toString() {
        return StartUtcString + " - " + EndUtcString;
    }
}
