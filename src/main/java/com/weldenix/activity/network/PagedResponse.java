/*
 * Generic page of results. Both converters register it by its raw class, which Gson also matches
 * for parameterised forms such as PagedResponse<Entity>, so one WeldenixDeserializer entry covers
 * every element type; toString reports the count, page, total pages and index range.
 */
package com.weldenix.activity.network;

import java.util.List;

public class PagedResponse<T> {

    private List<T> Results;
    private int RecordCount;
    private int TotalPages;
    private int StartIndex;
    private int EndIndex;
    private int Page;


    public List<T> getResults() {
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
