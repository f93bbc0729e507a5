/*
 * Lazily created single instance holding period, active, sort and sort-order selections for tasks.
 * setValues maps strings under four keys to small fixed indexes. The setters store any int
 * unchecked, so the indexes are only limited when they come through setValues.
 */
package com.weldenix.activity.presentation.models.filterstate;

import java.util.HashMap;

public class TaskFilters {
    public static final String KEY_PERIOD = "period";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_SORT = "sort";
    /**
     * The key contains a hyphen, unlike the other keys, and must match the incoming map exactly.
     */
    public static final String KEY_SORT_ORDER = "sort-order";

    /**
     * These defaults equal what setValues assigns for "period-any", "active-only", "sort-date" and
     * "sort-desc".
     */
    public static final int DEFAULT_PERIOD_INDEX = 1;
    public static final int DEFAULT_ACTIVE_INDEX = 2;
    public static final int DEFAULT_SORT_INDEX = 1;
    public static final int DEFAULT_SORT_ORDER_INDEX = 1;

    public static final String TASK_PREFERENCE_KEY_PERIOD = "task_filter_period";
    public static final String TASK_PREFERENCE_KEY_ACTIVE = "task_filter_active";
    public static final String TASK_PREFERENCE_KEY_SORT = "task_filter_sort";
    public static final String TASK_PREFERENCE_KEY_SORT_ORDER = "task_filter_sort_order";

    private static TaskFilters mInstance = null;

    private int periodIndex;
    private int activeIndex;
    private int sortIndex;
    private int sortOrderIndex;

    private TaskFilters() {
        periodIndex = DEFAULT_PERIOD_INDEX;
        activeIndex = DEFAULT_ACTIVE_INDEX;
        sortIndex = DEFAULT_SORT_INDEX;
        sortOrderIndex = DEFAULT_SORT_ORDER_INDEX;
    }

    public static TaskFilters getInstance() {
        if(mInstance == null) {
            mInstance = new TaskFilters();
        }
        return mInstance;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public void setPeriodIndex(int periodIndex) {
        this.periodIndex = periodIndex;
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSortOrderIndex() {
        return sortOrderIndex;
    }

    public void setSortOrderIndex(int sortOrderIndex) {
        this.sortOrderIndex = sortOrderIndex;
    }

    /**
     * Each key writes only its own field, so entry order does not matter. Unknown keys and strings
     * leave fields unchanged, and a null value under a known key throws NullPointerException.
     */
    public void setValues(HashMap<String,String> values) {
        for(String k: values.keySet()) {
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
                // Four sort strings map to indexes 1 to 4; any other string keeps the current
                // sortIndex.
                if(v.equals("sort-date")) sortIndex = 1;
                else if(v.equals("sort-priority")) sortIndex = 2;
                else if(v.equals("sort-due")) sortIndex = 3;
                else if(v.equals("sort-start")) sortIndex = 4;
            } else if(k.equals(KEY_SORT_ORDER)){
                // Descending is 1, the default, and ascending is 2; any other string keeps the
                // current order.
                if(v.equals("sort-desc")) sortOrderIndex = 1;
                else if(v.equals("sort-asc")) sortOrderIndex = 2;
            }
        }
    }
}
