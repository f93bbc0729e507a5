/*
 * Links a person entity to a branch with a position and implements Parcelable. Only BranchMemberID
 * goes through the Parcel, so Person and Position are null after unparcelling.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

public class BranchMember implements Parcelable {


    public BranchMember() {

    }

    /**
     * Sets only the id; Person and Position stay null.
     */
    public BranchMember(int branchMemberID) {
        BranchMemberID = branchMemberID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BranchMember(Parcel in) {
        this.BranchMemberID = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(BranchMemberID);
    }

    public static final Parcelable.Creator<BranchMember> CREATOR =
            new Parcelable.Creator<BranchMember>() {
                public BranchMember createFromParcel(Parcel in) {
                    return new BranchMember(in);
                }

                public BranchMember[] newArray(int size) {
                    return new BranchMember[size];
                }
            };


    @Override
    public String toString() {
        return BranchMemberID + " id: ";
    }


    private Entity Person;
    private int BranchMemberID;
    private String Position;

    /**
     * Returns null when no Person is set, instead of throwing.
     */
    public String getName() {
        return Person != null ? Person.getName() : null;
    }

    public Entity getPerson() {
        return Person;
    }

    public String getPosition() {
        return Position;
    }

}
