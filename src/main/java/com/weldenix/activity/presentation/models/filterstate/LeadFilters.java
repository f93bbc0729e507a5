/*
 * Lazily created single instance holding period, status and priority selections for leads.
 * setValues maps period and status strings to fixed indexes 1 to 4. Priority is either
 * "priority-all" or a numeric priority looked up in a map that callers fill through
 * addPriorityToIndex. priorityValue keeps the raw priority alongside its index.
 */
package com.weldenix.activity.presentation.models.filterstate;

import android.util.SparseIntArray;

import java.util.HashMap;

public class LeadFilters {

    public static final String KEY_PERIOD = "period";
    public static final String KEY_STATUS = "status";
    public static final String KEY_PRIORITY = "priority";

    public static final int DEFAULT_PERIOD_INDEX = 1;
    /**
     * Index 2 is the one setValues assigns for "status-active".
     */
    public static final int DEFAULT_STATUS_INDEX = 2;
    public static final int DEFAULT_PRIORITY_INDEX = 1;

    public static final String LEADS_PREFERENCE_KEY_PERIOD = "leads_filter_period";
    public static final String LEADS_PREFERENCE_KEY_STATUS = "leads_filter_status";
    public static final String LEADS_PREFERENCE_KEY_PRIORITY = "leads_filter_priority";

    private static LeadFilters mInstance = null;

    private int periodIndex;
    private int statusIndex;
    private int priorityIndex;
    /**
     * Stays 0 until setValues sees a priority key; -1 then stands for all priorities.
     */
    private int priorityValue;

    private SparseIntArray priorityToIndex;

    private LeadFilters() {
        periodIndex = DEFAULT_PERIOD_INDEX;
        statusIndex = DEFAULT_STATUS_INDEX;
        priorityIndex = DEFAULT_PRIORITY_INDEX;
        priorityToIndex = new SparseIntArray();
    }

    public static LeadFilters getInstance() {
        if(mInstance == null) {
            mInstance = new LeadFilters();
        }
        return mInstance;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public void setPeriodIndex(int index) {
        this.periodIndex = index;
    }

    public int getStatusIndex() {
        return statusIndex;
    }

    public void setStatusIndex(int index) {
        this.statusIndex = index;
    }

    public int getPriorityIndex() {
        return priorityIndex;
    }

    /**
     * Changes only the index; priorityValue keeps whatever setValues last stored.
     */
    public void setPriorityIndex(int index) { this.priorityIndex = index; }

    public int getPriorityValue() { return priorityValue; }

    /**
     * Unknown keys and unrecognised period or status strings leave the fields unchanged. A null
     * value under a known key throws NullPointerException.
     */
    public void setValues(HashMap<String,String> values) {
        for(String k:values.keySet()) {
            String v =  values.get(k);
            if (k.equals(KEY_PERIOD)) {
                if (v.equals("period-any")) periodIndex = 1;
                else if (v.equals("period-week")) periodIndex = 2;
                else if (v.equals("period-month")) periodIndex = 3;
                else if (v.equals("period-year")) periodIndex = 4;
            } else if(k.equals(KEY_STATUS)){
                if(v.equals("status-all")) statusIndex = 1;
                else if(v.equals("status-active")) statusIndex = 2;
                else if(v.equals("status-won")) statusIndex = 3;
                else if(v.equals("status-lost")) statusIndex = 4;
            } else if(k.equals(KEY_PRIORITY)){
                if(v.equals("priority-all")) {
                    priorityIndex = 1;
                    priorityValue = -1;
                } else {
                    // A non-numeric string throws NumberFormatException. For example, after
                    // addPriorityToIndex(5, 4), "5" gives priorityValue 5 and priorityIndex 4,
                    // while an unmapped "8" gives priorityValue 8 and priorityIndex 2
                    // (DEFAULT_PRIORITY_INDEX + 1).
                    int priority = Integer.parseInt(v);
                    priorityValue = priority;
                    priorityIndex = priorityToIndex.get(priority, DEFAULT_PRIORITY_INDEX+1);
                }
            }
        }
    }

    public void addPriorityToIndex(int priority, int index) {
        priorityToIndex.put(priority, index);
    }
    public void clearPriorityToIndexMap() {
        priorityToIndex.clear();
    }
}
