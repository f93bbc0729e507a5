/*
 * Holds a list of DateSummary items plus an int type code, and reports how many items it has.
 * Parcelable is declared, but writeToParcel writes nothing and the Parcel constructor reads
 * nothing. A copy made through CREATOR therefore has a null item list and type 0.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class UnreadItemsSummary implements Parcelable {

    private List<DateSummary> Items;

    private int Type;

    public UnreadItemsSummary() {
        Items = new ArrayList<DateSummary>();
    }

    /**
     * Treats a null list and an empty list alike, e.g. after setItems(null) this returns true.
     */
    public boolean isEmpty() {
        return Items == null || Items.size() == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

    public static final Parcelable.Creator<UnreadItemsSummary> CREATOR
            = new Parcelable.Creator<UnreadItemsSummary>() {
        public UnreadItemsSummary createFromParcel(Parcel in) {
            return new UnreadItemsSummary(in);
        }

        public UnreadItemsSummary[] newArray(int size) {
            return new UnreadItemsSummary[size];
        }
    };

    /**
     * Leaves Items null, so on such an instance isEmpty is true and getCount is 0.
     */
    public UnreadItemsSummary(Parcel parcel) {

    }

    public List<DateSummary> getItems() {
        return Items;
    }

    public void setItems(List<DateSummary> items) {
        Items = items;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public static class Results extends ArrayList<UnreadItemsSummary> {
    }

    /**
     * Falls back to 0 when the list is null instead of throwing.
     */
    public int getCount() {
        int count = 0;
        if(Items != null){
            count = Items.size();
        }
        return count;
    }
}
