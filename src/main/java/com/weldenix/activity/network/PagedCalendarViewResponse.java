/*
 * Holds one page of CalendarView results; TotalPages, StartIndex and Page are read only by
 * toString. With RecordCount 42, Page 2, TotalPages 5, StartIndex 10 and EndIndex 19, toString
 * gives "42 records returned. Showing: page 2 out of 5 indices 10, 19".
 */
package com.weldenix.activity.network;

import com.weldenix.activity.models.CalendarView;

import java.util.List;

public class PagedCalendarViewResponse {

    private List<CalendarView> Results;
    private int RecordCount;
    private int TotalPages;
    private int StartIndex;
    private int EndIndex;
    private int Page;


    public List<CalendarView> getResults() {
        return Results;
    }

    public int getRecordCount() {
        return RecordCount;
    }

    public int getEndIndex() {
        return EndIndex;
    }
    public String toString() {
        return RecordCount + " records returned. Showing: page " + Page + " out of " + TotalPages + " indices " + StartIndex + ", " + EndIndex;
    }
}
