/*
 * Holds one alternate e-mail address together with its server id and a delete mark, and implements
 * Parcelable so it can be passed between Android components. Equality and hashing use the id only.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AlternateEmail implements Parcelable {
    private int EmailAddressID;
    private String Email;
    private boolean Delete;

    /**
     * A new address starts with id 0 and no delete mark. Because equality is by id, all such
     * unsaved addresses are equal to one another.
     */
    public AlternateEmail() {
        EmailAddressID = 0;
        Delete = false;
    }

    public AlternateEmail(int EmailAddressID, String Email) {
        this.EmailAddressID = EmailAddressID;
        this.Email = Email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the id, then the address, in the same order that writeToParcel writes them. The delete
     * mark is not in the parcel, so it comes back false.
     */
    public AlternateEmail(Parcel in) {
        this.EmailAddressID = in.readInt();
        this.Email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor, so any new field has to be added at
        // the same position in both.
        parcel.writeInt(EmailAddressID);
        parcel.writeString(Email);
    }

    public static final Parcelable.Creator<AlternateEmail> CREATOR =
            new Parcelable.Creator<AlternateEmail>() {
                public AlternateEmail createFromParcel(Parcel in) {
                    return new AlternateEmail(in);
                }

                public AlternateEmail[] newArray(int size) {
                    return new AlternateEmail[size];
                }
            };


    @Override
    public String toString() {
        return Email + " id: " + EmailAddressID;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AlternateEmail){
            AlternateEmail compare = (AlternateEmail)o;
            return compare.EmailAddressID == this.EmailAddressID;
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals: based on EmailAddressID only.
        int hash = EmailAddressID;
        return hash;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public int getEmailAddressID() {
        return EmailAddressID;
    }

    public void setEmailAddressID(int emailAddressID) {
        EmailAddressID = emailAddressID;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }
}
