/*
 * Describes a calendar by id, name and attributes such as system name, visibility, entity id,
 * colour and deleted flag, and exposes the id for Identifiable. getDefault builds the catch-all
 * entry with id 0 and name "All Event". Parcelling carries only CalendarID and Name, so a calendar
 * rebuilt from a Parcel has the other fields at their defaults: null strings, zero and false.
 */
package com.weldenix.activity.network.holders;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;

public class VeetroCalendar implements Parcelable, ISearchType, Identifiable {

    private int CalendarID;
    private String Name;
    private String SysName;
    private boolean IsPublic;
    private int EntityID;
    private String Color;
    private boolean IsDeleted;

    public VeetroCalendar(int calendarId, String name){
        setCalendarID(calendarId);
        setName(name);
    }

    /**
     * Each call returns a new instance, and the class does not override equals, so comparisons
     * against the default must go by id.
     */
    public static VeetroCalendar getDefault(){
        return new VeetroCalendar(0, "All Event");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes CalendarID then Name; the Parcel constructor reads them back in this same order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getCalendarID());
        parcel.writeString(getName());
    }

    public static final Creator<VeetroCalendar> CREATOR = new Creator<VeetroCalendar>() {
        @Override
        public VeetroCalendar createFromParcel(Parcel parcel) {
            return new VeetroCalendar(parcel);
        }

        @Override
        public VeetroCalendar[] newArray(int i) {
            return new VeetroCalendar[i];
        }
    };

    @Override
    public int getId() {
        return getCalendarID();
    }

    public static class List extends ArrayList<VeetroCalendar>{

    }

    /**
     * Starts the name as "" so toString does not return null for a fresh calendar; CalendarID
     * stays 0, the same id getDefault uses.
     */
    public VeetroCalendar(){
        setName("");
    }

    public VeetroCalendar(Parcel parcel){
        setCalendarID(parcel.readInt());
        setName(parcel.readString());
    }

    /**
     * Returns the name as the display text; a name set to null is returned as null.
     */
    @Override
    public String toString() {
        return getName();
    }

    public int getCalendarID() {
        return CalendarID;
    }

    public void setCalendarID(int calendarID) {
        CalendarID = calendarID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSysName() {
        return SysName;
    }

    public void setSysName(String sysName) {
        SysName = sysName;
    }

    public boolean isPublic() {
        return IsPublic;
    }

    public void setPublic(boolean isPublic) {
        IsPublic = isPublic;
    }

    public int getEntityID() {
        return EntityID;
    }

    public void setEntityID(int entityID) {
        EntityID = entityID;
    }

    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        Color = color;
    }

    public boolean isDeleted() {
        return IsDeleted;
    }

    public void setDeleted(boolean deleted) {
        IsDeleted = deleted;
    }
}
