/*
 * Paging, sorting and filter settings for a lead search. The constructor fills in defaults, and
 * callers then narrow the search through the setters before the object is sent. Four fields carry
 * explicit JSON names; the other fields carry no annotation. The date range is held as two
 * strings, set one at a time or both together through setPeriod. Priorities, Owner and both dates
 * stay null until they are set.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.util.DateTimeUtils;

/**
 * Object for specifying pagination search settings
 */
public class PagedLeadsRequestHolder implements ISearchType {
    public static final String SORT_COLUMN_DATE_CREATED = "DateCreated";
    /**
     * Private, so outside code can pick name sorting only by passing the literal string to
     * setSortColumn.
     */
    private static final String SORT_COLUMN_NAME = "Name";
    @SerializedName("StartIndex")
    private int startIndex;
    @SerializedName("FetchSize")
    private int fetchSize;
    @SerializedName("Keywords")
    private String keywords;
    @SerializedName("Ascending")
    private boolean ascending;
    private boolean IncludeUnassigned;
    private int[] Priorities;
    private int[] Status;
    private int[] Owner;
    private String SortColumn;
    private String UtcDateFrom;
    private String UtcDateTo;

    /**
     * Defaults to start index 0, sorting by name in ascending order, including unassigned leads
     * and using an empty keyword string. The status array is stored as given, not copied, so later
     * changes to the caller's array show up here.
     */
    public PagedLeadsRequestHolder(int[] status, int fetchSize) {
        Status = status;
        this.fetchSize = fetchSize;
        SortColumn = SORT_COLUMN_NAME;
        IncludeUnassigned = true;
        // An empty string rather than null, so the keyword field is still present in the request
        // when no search text is given.
        keywords = "";
        ascending = true;
        startIndex = 0;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public boolean isIncludeUnassigned() {
        return IncludeUnassigned;
    }

    public void setIncludeUnassigned(boolean includeUnassigned) {
        IncludeUnassigned = includeUnassigned;
    }

    public int[] getStatus() {
        return Status;
    }

    public void setStatus(int[] status) {
        Status = status;
    }

    public int[] getOwner() {
        return Owner;
    }

    public void setOwner(int[] owner) {
        Owner = owner;
    }

    public String getSortColumn() {
        return SortColumn;
    }

    public void setSortColumn(String sortColumn) {
        SortColumn = sortColumn;
    }

    public String getUtcDateFrom() {
        return UtcDateFrom;
    }

    public void setUtcDateFrom(String utcDateFrom) {
        UtcDateFrom = utcDateFrom;
    }

    public String getUtcDateTo() {
        return UtcDateTo;
    }

    public void setUtcDateTo(String utcDateTo) {
        UtcDateTo = utcDateTo;
    }

    /**
     * Overwrites both date bounds at once. Element 0 of the array from DateTimeUtils.getPeriod
     * becomes the start and element 1 the end, so the array must have at least two entries or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void setPeriod(DateTimeUtils.Period period) {
        String[] periodValues = DateTimeUtils.getPeriod(period);
        UtcDateFrom = periodValues[0];
        UtcDateTo = periodValues[1];
    }

    public int[] getPriorities() {
        return Priorities;
    }

    public void setPriorities(int[] priorities) {
        Priorities = priorities;
    }
}
