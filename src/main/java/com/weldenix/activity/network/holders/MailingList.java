/*
 * Mailing list model that moves between Android components as a Parcelable, can serve as search
 * arguments and exposes its id through Identifiable. Identity rests on MailingListID alone:
 * equals, hashCode and getId all use it. toString returns the name. Only the id and the name
 * survive parceling; the flags, delete marker, object id, parent-link flag and subscriber count
 * come back as false or 0.
 */
package com.weldenix.activity.network.holders;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.widgets.Identifiable;

import java.util.ArrayList;

/**
 * Model for mailing list
 */
public class MailingList implements Parcelable, ISearchType, Identifiable {
    private int EntityFlags;
    private int Flags;

    private int MailingListID;

    private String Name;

    private boolean Delete;
    private int ObjectID;
    private boolean RemoveParentLinks;
    private int SubscribersCount;

    public MailingList(int id, String name) {
        MailingListID = id;
        Name = name;
    }

    /**
     * Reads the int first and then the string, matching the order in writeToParcel; changing
     * either side alone would mix up the fields.
     */
    public MailingList(Parcel parcel) {
        MailingListID = parcel.readInt();
        Name = parcel.readString();
    }

    /**
     * Placeholder list with id 0 and an empty name. It equals any other list whose id is 0.
     */
    public static MailingList getDefault() {
        return new MailingList(0, "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeInt(MailingListID);
        parcel.writeString(Name);
    }

    @Override
    public int getId() {
        return MailingListID;
    }

    /**
     * Returns the name unchanged, so a list whose name was never set prints as null.
     */
    @Override
    public String toString() {
        return Name;
    }

    /**
     * Compares ids only. For example, lists (5, "A") and (5, "B") are equal and share hash code 5.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof MailingList && MailingListID == ((MailingList) o).MailingListID;
    }

    @Override
    public int hashCode() {
        return MailingListID;
    }

    public static final Parcelable.Creator<MailingList> CREATOR = new Parcelable.Creator<MailingList>() {
        @Override
        public MailingList createFromParcel(Parcel in) {
            return new MailingList(in);
        }

        @Override
        public MailingList[] newArray(int size) {
            return new MailingList[size];
        }
    };

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }

    public int getEntityFlags() {
        return EntityFlags;
    }

    public void setEntityFlags(int entityFlags) {
        EntityFlags = entityFlags;
    }

    public int getFlags() {
        return Flags;
    }

    public void setFlags(int flags) {
        Flags = flags;
    }

    public int getMailingListID() {
        return MailingListID;
    }

    public void setMailingListID(int mailingListID) {
        MailingListID = mailingListID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getObjectID() {
        return ObjectID;
    }

    public void setObjectID(int objectID) {
        ObjectID = objectID;
    }

    public boolean isRemoveParentLinks() {
        return RemoveParentLinks;
    }

    public void setRemoveParentLinks(boolean removeParentLinks) {
        RemoveParentLinks = removeParentLinks;
    }

    public int getSubscribersCount() {
        return SubscribersCount;
    }

    public void setSubscribersCount(int subscribersCount) {
        SubscribersCount = subscribersCount;
    }

    /**
     * A non-generic subclass, so the MailingList element type is recorded in the class itself.
     */
    public static class List extends ArrayList<MailingList> {
    }
}
