/*
 * Holds a company branch with its owning entity id, company name, branch name, address, position,
 * primary flag, members and addresses, and implements Parcelable. Equality and hashing use
 * BranchID only. Branches made with the two-argument constructor, which leaves BranchID at 0, are
 * therefore all equal to one another.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Branch implements Parcelable {

    public Branch(){

    }

    private int EntityID;
    private int BranchID;
    private String BranchName;
    private boolean Delete;
    private String Address;
    private boolean IsPrimaryBranch;
    private String Position;
    private String CompanyName;
    /**
     * No constructor fills these two public lists, so they stay null until assigned directly or
     * through their setters.
     */
    public List<BranchMember> Members;
    public List<Address> Addresses;

    public Branch(int EntityID, String CompanyName) {
        this.EntityID = EntityID;
        this.CompanyName = CompanyName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads BranchID, then BranchName, mirroring writeToParcel. Every other field, including
     * EntityID, CompanyName, Members and Addresses, stays at its default after unparcelling.
     */
    public Branch(Parcel in) {
        this.BranchID = in.readInt();
        this.BranchName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor, so a new field has to be added at the
        // same position in both.
        parcel.writeInt(BranchID);
        parcel.writeString(BranchName);
    }

    public static final Parcelable.Creator<Branch> CREATOR =
            new Parcelable.Creator<Branch>() {
                public Branch createFromParcel(Parcel in) {
                    return new Branch(in);
                }

                public Branch[] newArray(int size) {
                    return new Branch[size];
                }
            };


    @Override
    public String toString() {
        return BranchName + " id: " + BranchID + " id: ";
    }

    /**
     * Compares BranchID only; name, entity, company and primary flag play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Branch){
            Branch compare = (Branch)o;
            return compare.BranchID == this.BranchID;
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses BranchID only, matching equals.
        int hash = BranchID;
        return hash;
    }

    public int getBranchID() {
        return BranchID;
    }

    public void setBranchID(int branchID) {
        BranchID = branchID;
    }

    public boolean isPrimaryBranch() {
        return IsPrimaryBranch;
    }

    public void setPrimaryBranch(boolean primaryBranch) {
        IsPrimaryBranch = primaryBranch;
    }

    public String getBranchName() {
        return BranchName;
    }

    public void setBranchName(String branchName) {
        BranchName = branchName;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public List<Address> getAddresses() {
        return Addresses;
    }

    public void setAddresses(List<Address> addresses) {
        Addresses = addresses;
    }

    public List<BranchMember> getMembers() {
        return Members;
    }

    public void setMembers(List<BranchMember> members) {
        Members = members;
    }

    public String getPosition() {
        return Position;
    }

    public void setPosition(String position) {
        Position = position;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public int getEntityID() {
        return EntityID;
    }

    public void setEntityID(int entityID) {
        EntityID = entityID;
    }
    
    
}
