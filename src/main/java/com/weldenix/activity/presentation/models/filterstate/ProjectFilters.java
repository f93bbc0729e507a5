/*
 * Lazily created single instance holding period, active and sort selections for projects.
 * setValues maps strings such as "period-week" or "sort-priority" to small fixed indexes. The
 * setters store any int without a range check.
 */
package com.weldenix.activity.presentation.models.filterstate;

import java.util.HashMap;

public class ProjectFilters {
    public static final String KEY_PERIOD = "period";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_SORT = "sort";

    /**
     * These defaults equal what setValues assigns for "period-any", "active-only" and "sort-date".
     */
    public static final int DEFAULT_PERIOD_INDEX = 1;
    public static final int DEFAULT_ACTIVE_INDEX = 2;
    public static final int DEFAULT_SORT_INDEX = 1;

    public static final String PROJECT_PREFERENCE_KEY_PERIOD = "project_filter_period";
    public static final String PROJECT_PREFERENCE_KEY_ACTIVE = "project_filter_active";
    public static final String PROJECT_PREFERENCE_KEY_SORT = "project_filter_sort";

    private static ProjectFilters mInstance = null;

    private int periodIndex;
    private int activeIndex;
    private int sortIndex;

    private ProjectFilters() {
        periodIndex = DEFAULT_PERIOD_INDEX;
        activeIndex = DEFAULT_ACTIVE_INDEX;
        sortIndex = DEFAULT_SORT_INDEX;
    }

    public static ProjectFilters getInstance() {
        if(mInstance == null) {
            mInstance = new ProjectFilters();
        }
        return mInstance;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public void setPeriodIndex(int index) {
        this.periodIndex = index;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public void setActiveIndex(int index) {
        this.activeIndex = index;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int index) { this.sortIndex = index; }

    /**
     * Each key writes only its own field, so the HashMap's iteration order does not change the
     * result. Unknown keys and strings are ignored, and a null value under a known key throws
     * NullPointerException.
     */
    public void setValues(HashMap<String,String> values) {
        for(String k:values.keySet()) {
            String v =  values.get(k);
            if(k.equals(KEY_PERIOD)){
                if(v.equals("period-any")) periodIndex = 1;
                else if(v.equals("period-week")) periodIndex = 2;
                else if(v.equals("period-month")) periodIndex = 3;
                else if(v.equals("period-year")) periodIndex = 4;
            } else if(k.equals(KEY_ACTIVE)){
                if(v.equals("active-all")) activeIndex = 1;
                else if(v.equals("active-only")) activeIndex = 2;
                else if(v.equals("active-inactive")) activeIndex = 3;
                else if(v.equals("active-updated")) activeIndex = 4;
            } else if(k.equals(KEY_SORT)){
                // Only two sort strings are recognised; any other string keeps the current
                // sortIndex.
                if(v.equals("sort-date")) sortIndex = 1;
                else if(v.equals("sort-priority")) sortIndex = 2;
            }
        }
    }
}
