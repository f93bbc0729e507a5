/*
 * Holds a page of Discussion2 results with the total record count, the end index and a
 * NotationCount list; Gson fills the capitalised fields by exact name, as no naming policy is set.
 */
package com.weldenix.activity.network;

import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.NotationCount;

import java.util.List;

public class DiscussionResponse {

    private List<Discussion2> Results;
    private int RecordCount;
    private int EndIndex;
    private List<NotationCount> NotationCounts;

    public List<Discussion2> getResults() {
        return Results;
    }

    public int getRecordCount() {
        return RecordCount;
    }

    public int getEndIndex() {
        return EndIndex;
    }

    public List<NotationCount> getNotationCounts() {
        return NotationCounts;
    }
}
