/*
 * Models a timesheet activity that Gson fills from JSON using the serialized names below, and that
 * can be passed between Android components as a Parcelable. Only the id and the name go into a
 * parcel: writeToParcel writes the int id and then the name string, and the Parcel constructor
 * reads them back in that same order. A parcelled copy therefore keeps its rates and flags only at
 * their default values.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;

public class TimesheetActivity implements Identifiable, Parcelable {

    @SerializedName("Name")
    private String name;

    @SerializedName("SellRate")
    private long sellRate;

    @SerializedName("SellRateInterval")
    private long sellRateInterval;

    @SerializedName("Active")
    private boolean isActive;

    @SerializedName("Delete")
    private boolean isDelete;

    @SerializedName("ActivityID")
    private int id;

    /**
     * Starts with an empty name and id 0, so toString and getName never return null for a default
     * instance.
     */
    public TimesheetActivity() {
        this.name = "";
        this.id = 0;
    }

    public static TimesheetActivity getDefault() {

        return new TimesheetActivity();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }
    public String getName(){
        return name;
    }
    public void setName(String name){this.name = name;}

    public boolean isActive(){
        return isActive;
    }

    /**
     * Gives a concrete, non-generic list type for collections of activities.
     */
    public static class List extends ArrayList<TimesheetActivity> { }

    /**
     * The reads must keep the order writeToParcel uses (int, then string), or the fields get
     * mismatched values.
     */
    public TimesheetActivity(Parcel in){
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<TimesheetActivity> CREATOR
            = new Parcelable.Creator<TimesheetActivity>() {
        public TimesheetActivity createFromParcel(Parcel in) {
            return new TimesheetActivity(in);
        }

        public TimesheetActivity[] newArray(int size) {
            return new TimesheetActivity[size];
        }
    };
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getId());
        parcel.writeString(name);
    }
}
