package com.weldenix.activity.network.holders;

/**
 * Paging and keyword settings for an entry search of one kind (Flags, an EEntryFlags value),
 * ordered by last view.
 */
public class PagedEntrySearch2ViewOrderRequestHolder implements ISearchType {
    private int Flags;
    private String Keywords;
    private int StartIndex;
    private int FetchSize;

    /**
     * Starts at index 0 with empty keywords.
     */
    public PagedEntrySearch2ViewOrderRequestHolder(int flags, int fetchSize) {
        Flags = flags;
        FetchSize = fetchSize;
        Keywords = "";
        StartIndex = 0;
    }

    public void setKeywords(String keywords) {
        Keywords = keywords;
    }

    public int getStartIndex() {
        return StartIndex;
    }

    public void setStartIndex(int startIndex) {
        StartIndex = startIndex;
    }

    public int getFetchSize() {
        return FetchSize;
    }

    @Override
    public String toString() {
        return "flags-" + Flags + "keywords-" + Keywords + "startIndex-" + StartIndex + "fetchSize-" + FetchSize;
    }
}
