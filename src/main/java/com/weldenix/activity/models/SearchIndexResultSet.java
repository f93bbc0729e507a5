/*
 * Holds a search response made of a request object, a status code, feedback text and the result
 * list; only the list has an accessor here. The SORT_TYPE constants number the sort orders 0 to 3.
 */
package com.weldenix.activity.models;

import java.util.ArrayList;

public class SearchIndexResultSet {

    public static final int STATUS_OK = 0;
    public static final int STATUS_INTERNAL_ERROR = 0;
    public static final int STATUS_SEARCH_SERVICE_OFFLINE = 0;

    private Object Request;

    private int Status;

    private String Feedback;

    private ArrayList<SearchIndexResult> Items;

    public static final int SORT_TYPE_RANK = 0;

    public static final int SORT_TYPE_NEWESTFIRST = 1;

    public static final int SORT_TYPE_OLDESTFIRST = 2;

    public static final int SORT_TYPE_TITLE = 3;

    public ArrayList<SearchIndexResult> getItems() {
        return Items;
    }

}
