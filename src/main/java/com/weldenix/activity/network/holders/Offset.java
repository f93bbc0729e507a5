/*
 * Holds one frequency offset: its id, offset type, day and number. getMonthlyChoiceType maps the
 * number and offset type onto a code from 0 to 3.
 */
package com.weldenix.activity.network.holders;

public class Offset {
    public static final int OFFSET_TYPE_DAY_NOT_SET = 0;
    public static final int OFFSET_TYPE_DAY_SET = 1;
    public static final int LAST = -1;

    private int FrequencyOffsetID;
    private int OffsetType;
    private int Day;
    private int Number;

    public Offset(){

    }

    /**
     * Only the day is set, so OffsetType stays DAY_NOT_SET and Number stays 0, and
     * getMonthlyChoiceType returns 1.
     */
    public Offset(int day) {
        Day = day;
    }

    public int getFrequencyOffsetID() {
        return FrequencyOffsetID;
    }

    public void setFrequencyOffsetID(int frequencyOffsetID) {
        FrequencyOffsetID = frequencyOffsetID;
    }

    public int getOffsetType() {
        return OffsetType;
    }

    public void setOffsetType(int offsetType) {
        OffsetType = offsetType;
    }

    public int getDay() {
        return Day;
    }

    public void setDay(int day) {
        Day = day;
    }

    public int getNumber() {
        return Number;
    }

    public void setNumber(int number) {
        Number = number;
    }

    /**
     * Only Number == LAST is tested. LAST with DAY_SET gives 3, LAST with DAY_NOT_SET gives 2, any
     * other number with DAY_NOT_SET gives 1, and everything else gives 0, including unknown offset
     * types. For example, Number 2 with OffsetType 1 gives 0.
     */
    public int getMonthlyChoiceType() {
        int ret;
        if (Number == LAST) {
            if (OffsetType == OFFSET_TYPE_DAY_SET) {
                ret = 3;
            } else if (OffsetType == OFFSET_TYPE_DAY_NOT_SET) {
                ret = 2;
            } else {
                ret = 0;
            }
        } else {
            if (OffsetType == OFFSET_TYPE_DAY_SET) {
                ret = 0;
            } else if (OffsetType == OFFSET_TYPE_DAY_NOT_SET) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    public static final int TYPE_WEEK = 0;
    public static final int TYPE_DAY = 1;
}
