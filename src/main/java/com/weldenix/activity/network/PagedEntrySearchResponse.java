/*
 * Holds one page of EntrySearchResponse results and exposes the record count and end index;
 * StartIndex and Page have no getter, and toString gives only the count, such as "7 records
 * returned".
 */
package com.weldenix.activity.network;

import com.weldenix.activity.models.EntrySearchResponse;

import java.util.List;

public class PagedEntrySearchResponse {

    private List<EntrySearchResponse> Results;
    private int RecordCount;
    private int StartIndex;
    private int EndIndex;
    private int Page;


    public List<EntrySearchResponse> getResults() {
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
