/*
 * Describes a keyword search whose paging and type filter are fixed.
 */
package com.weldenix.activity.network.holders;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestHolder {

    private String Keywords;
    private int PageSize;
    private List<Integer> Types;
    private int Page;

    /**
     * Starts on page 1 with 10 results per page and a Types list holding only 0; no setter changes
     * these values afterwards.
     */
    public SearchRequestHolder(String keywords) {
        this.Keywords = keywords;
        this.PageSize = 10;
        Types = new ArrayList<Integer>();
        Types.add(0);
        Page = 1;
    }

}
