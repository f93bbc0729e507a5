/*
 * Lazily created single instance holding case filter selections for three tabs, with each array
 * slot addressed by a tab index from 0 to 2. setValues turns key/value strings into period, active
 * and status indexes for one tab. Status values arrive as numeric ids and are translated through a
 * per-tab map that callers fill with addStatusToIndex. That map must therefore be filled before
 * setValues runs, or every numeric status falls back to STATUS_ALL. The last* fields hold one
 * selection that does not depend on the tab.
 */
package com.weldenix.activity.presentation.models.filterstate;

import android.util.SparseIntArray;

import java.util.HashMap;

public class CaseFilters {

    public static final String KEY_PERIOD = "period";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_STATUS = "status";
    public static final int KEY_STATUS_ID = 1;

    public static final int PERIOD_ANY = 1;
    public static final int PERIOD_WEEK = 2;
    public static final int PERIOD_MONTH = 3;
    public static final int PERIOD_YEAR = 4;

    public static final int ACTIVE_ALL = 1;
    public static final int ACTIVE_ACTIVE_ONLY = 2;
    public static final int ACTIVE_INACTIVE_ONLY = 3;
    public static final int ACTIVE_UPDATED_ONLY = 4;

    public static final int STATUS_ALL = 1;

    public static final int DEFAULT_PERIOD_INDEX = PERIOD_ANY;
    public static final int DEFAULT_ACTIVE_INDEX = ACTIVE_ACTIVE_ONLY;
    public static final int DEFAULT_STATUS_INDEX = STATUS_ALL;

    public static final String SUPPORTCASE_PREFERENCE_KEY_PERIOD = "support_case_filter_period";
    public static final String SUPPORTCASE_PREFERENCE_KEY_ACTIVE = "support_case_filter_active";
    public static final String SUPPORTCASE_PREFERENCE_KEY_STATUS = "support_case_filter_status";

    /**
     * One slot per tab. A tabIndex outside 0..2 throws ArrayIndexOutOfBoundsException in every
     * per-tab getter and setter.
     */
    private int[] periodIndex = new int[3];
    private int[] activeIndex = new int[3];
    private int[] statusIndex = new int[3];
    /**
     * For each tab, maps a status id (key) to that status's index (value).
     */
    private SparseIntArray[] statusToIndexMap = new SparseIntArray[3];
    private int lastActiveIndex;
    private int lastPeriodIndex;
    /**
     * Starts at -1, while lastActiveIndex and lastPeriodIndex start at 0.
     */
    private int lastStatusValue = -1;


    private void initializeArrayIndexValue(int[] arr, int value) {
        for (int i=0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    public void resetPeriodIndex(int value) {
        initializeArrayIndexValue(periodIndex, value);
    }

    public void resetActiveIndex(int value) {
        initializeArrayIndexValue(activeIndex, value);
    }

    public void resetStatusIndex(int value) {
        initializeArrayIndexValue(statusIndex, value);
    }

    private static CaseFilters mInstance = null;


    /**
     * Private so callers go through getInstance. Fills every tab with the defaults and gives each
     * tab an empty status map.
     */
    private CaseFilters() {
        initializeArrayIndexValue(periodIndex, DEFAULT_PERIOD_INDEX);
        initializeArrayIndexValue(activeIndex, DEFAULT_ACTIVE_INDEX);
        initializeArrayIndexValue(statusIndex, DEFAULT_STATUS_INDEX);
        for (int i = 0; i < 3; i++) {
            statusToIndexMap[i] = new SparseIntArray();
        }
    }

    public static CaseFilters getInstance() {
        if(mInstance == null) {
            mInstance = new CaseFilters();
        }
        return mInstance;
    }

    public int getLastPeriodIndex() {
        return lastPeriodIndex;
    }
    public void setLastPeriodIndex(int index) {
        lastPeriodIndex = index;
    }

    public int getLastActiveIndex() {
        return lastActiveIndex;
    }
    public void setLastActiveIndex(int index) {
        lastActiveIndex = index;
    }

    public int getLastStatusValue() {
        return lastStatusValue;
    }
    public void setLastStatusValue(int index) { lastStatusValue = index; }

    public int getPeriodIndex(int tabIndex) {
        return periodIndex[tabIndex];
    }

    public int getActiveIndex(int tabIndex) {
        return activeIndex[tabIndex];
    }

    public int getStatusIndex(int tabIndex) {
        return statusIndex[tabIndex];
    }

    /**
     * Keys other than the three constants, and unrecognised period or active strings, leave the
     * current index unchanged. A null value under a known key throws NullPointerException.
     */
    public void setValues(HashMap<String,String> values, int tabIndex) {
        for(String k:values.keySet()) {
            String v =  values.get(k);
            if(k.equals(KEY_PERIOD)){
                if(v.equals("period-any")) periodIndex[tabIndex] = PERIOD_ANY;
                else if(v.equals("period-week")) periodIndex[tabIndex] = PERIOD_WEEK;
                else if(v.equals("period-month")) periodIndex[tabIndex] = PERIOD_MONTH;
                else if(v.equals("period-year")) periodIndex[tabIndex] = PERIOD_YEAR;

            } else if(k.equals(KEY_ACTIVE)){
                if(v.equals("active-all")) activeIndex[tabIndex] = ACTIVE_ALL;
                else if(v.equals("active-only")) activeIndex[tabIndex] = ACTIVE_ACTIVE_ONLY;
                else if(v.equals("active-inactive")) activeIndex[tabIndex] = ACTIVE_INACTIVE_ONLY;
                else if(v.equals("active-updated")) activeIndex[tabIndex] = ACTIVE_UPDATED_ONLY;

            } else if(k.equals(KEY_STATUS)){
                if(v.equals("status-all")) {
                    statusIndex[tabIndex] = STATUS_ALL;
                } else {
                    // A non-numeric status string throws NumberFormatException. For example, after
                    // addStatusToIndex(7, 3, 0), status "7" on tab 0 sets statusIndex[0] to 3,
                    // while an unmapped "9" sets it to STATUS_ALL (1).
                    int status = Integer.parseInt(v);
                    statusIndex[tabIndex] = statusToIndexMap[tabIndex].get(status, STATUS_ALL);
                }
            }
        }
    }

    public void addStatusToIndex(int status, int index, int tabIndex) {
        statusToIndexMap[tabIndex].put(status, index);
    }
    public void clearMap(int tabIndex) {
        statusToIndexMap[tabIndex].clear();
    }
    /**
     * Reverse lookup: finds the first entry whose stored index equals idx and returns its status
     * id. idx must be an index that was stored for this tab.
     */
    public int getStatusByIndex(int idx, int tabIndex) {
        SparseIntArray map = statusToIndexMap[tabIndex];
        int index = map.indexOfValue(idx);
        return map.keyAt(index);
    }
}
