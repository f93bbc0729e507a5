/*
 * Search arguments for history with no setters, so every instance asks for start index 0, 25 items
 * and the fixed list of type ids.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

public class HistoryRequestHolder implements ISearchType {

    private static final int DEFAULT_FETCH_SIZE = 25;
    private int StartIndex;
    @SerializedName("FetchSize")
    private int fetchSize = DEFAULT_FETCH_SIZE;

    // history type ids to fetch
    private int[] Types = {18, 6, 0, 7, 1, 16, 2, 13};

    public int getFetchSize() {
        return fetchSize;
    }
}
