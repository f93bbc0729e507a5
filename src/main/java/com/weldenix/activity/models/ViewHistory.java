/*
 * Models one entry of a view history list that Gson reads from JSON. The entry carries a calendar
 * type code (type), a history type (historyType), a UTC date string, a display name and a primary
 * key. getDisplayId turns the key into a padded, hyphenated label. equals matches entries by id,
 * or by name when this entry's historyType is 1. hashCode is constant so that such name-equal
 * entries still hash alike.
 */
package com.weldenix.activity.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ViewHistory {
    public static final int TYPE_ARTICLE = 13;
    public static final int TYPE_DISCUSSION_OR_NOTE = 1;
    public static final int TYPE_DOCUMENT = 3;
    public static final int TYPE_ENTITY = 6;
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_INVOICE = 4;
    public static final int TYPE_LEAD = 7;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_TRANSACTION = 5;

    /**
     * Read from the calendar view type field; getType and setType use it, and it is separate from
     * historyType, which maps the JSON "Type" field.
     */
    @SerializedName("CalendarViewTypeReadOnly")
    private int type;

    @SerializedName("DateUtc")
    private String dateUtc;

    @SerializedName("Type")
    private int historyType;

    public int getHistoryType() {
        return historyType;
    }

    public void setHistoryType(int historyType) {
        this.historyType = historyType;
    }

    @SerializedName("ItemNameReadOnly")
    private String name;

    @SerializedName("PrimaryKey")
    private int id;

    public ViewHistory(int id, String name, int type){
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId(){
        return id;
    }
    public int getType(){
        return type;
    }

    public void setType(int type){
        this.type = type;
    }

    public String getName(){
        return name;
    }

    /**
     * Returns "" when type is the Unknown calendar type or id is 0. Ids of up to four digits get
     * "0-" and are left-padded to four digits, e.g. 42 gives "#0-0042". Longer ids get a hyphen
     * before their last four digits, e.g. 123456 gives "#12-3456".
     */
    public String getDisplayId() {
        String displayId = "";
        if (type != ECalendarDataType.Unknown.getType() && id != 0) {
            StringBuilder displayIdBuilder = new StringBuilder();
            String entryIdString = String.valueOf(id);
            int length = entryIdString.length();
            if (length <= 4) {
                displayIdBuilder.append("0-");
                for (int i = 0; i < (4 - length); ++i) {
                    displayIdBuilder.append("0");
                }
                displayIdBuilder.append(entryIdString);
            } else {
                displayIdBuilder.append(entryIdString);
                displayIdBuilder.insert(length - 4, "-");
            }
            displayIdBuilder.insert(0, "#");
            displayId = displayIdBuilder.toString();
        }
        return displayId;
    }

    @Override
    public String toString(){
        return "Entry: " + id + " - " + name;
    }

    public String getDisplayDateUtc() {
        return dateUtc;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o instanceof ViewHistory) {
            ViewHistory other = (ViewHistory) o;
            // Only this object's historyType decides whether the name comparison applies; two null
            // names never match by name.
            equals = this.id == other.id || (this.historyType == 1 && this.name != null && other.name != null && this.name.equals(other.name));
        }
        return equals;
    }

    /**
     * Items with different ids can still be equal by name, so every item returns the same hash.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public static class List extends ArrayList<ViewHistory> { }
}
