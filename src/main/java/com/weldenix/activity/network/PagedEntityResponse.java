/*
 * Holds one page of Entity results and exposes the record count and end index; StartIndex and Page
 * have no getter, and toString reports only the count, such as "12 records returned".
 */
package com.weldenix.activity.network;

import com.weldenix.activity.models.Entity;

import java.util.List;

public class PagedEntityResponse {

    private List<Entity> Results;
    private int RecordCount;
    private int StartIndex;
    private int EndIndex;
    private int Page;


    public List<Entity> getResults() {
        return Results;
    }

    public int getRecordCount() {
        return RecordCount;
    }

    public int getEndIndex() {
        return EndIndex;
    }
    public String toString() {
        return RecordCount + " records returned";
    }
}
