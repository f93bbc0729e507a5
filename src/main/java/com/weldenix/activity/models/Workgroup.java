package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A named group entity built on Entity that can travel as a Parcelable. writeToParcel writes the
 * inherited entityID, name and flags in that order, and the Parcel constructor reads them back in
 * the same order. Members, creator and owner are not parcelled and come back null. Two workgroups
 * are equal exactly when their entityIDs match, and hashCode returns entityID, so both agree in
 * hash-based collections.
 */
public class Workgroup extends Entity implements Parcelable {
    private List<Entity> Members;
    private Entity CreatedBy;
    private Entity owner;

    public Workgroup(){
        super();
    }

    /**
     * Fills the inherited entityID and name fields directly after the Entity constructor runs.
     */
    public Workgroup(int workgroupId, String workgroupName){
        super();
        entityID = workgroupId;
        name = workgroupName;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(entityID);
        parcel.writeString(name);
        parcel.writeInt(flags);
    }

    public static final Parcelable.Creator<Workgroup> CREATOR
            = new Parcelable.Creator<Workgroup>() {
        public Workgroup createFromParcel(Parcel in) {
            return new Workgroup(in);
        }

        public Workgroup[] newArray(int size) {
            return new Workgroup[size];
        }
    };

    /**
     * The read order int, string, int must match writeToParcel, or name and flags receive the
     * wrong values.
     */
    public Workgroup(Parcel parcel){
        entityID = parcel.readInt();
        name = parcel.readString();
        flags = parcel.readInt();
    }

    @Override
    public String toString() {
        // The type part comes from Entity's getType().repr().
        return name + " id: " + entityID + " id: " + getType().repr();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof Workgroup) {
            Workgroup cmp = (Workgroup)o;
            if (cmp.entityID == entityID) equals = true;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return entityID;
    }

    public List<Entity> getMembers() {
        return Members;
    }

    public void setMembers(List<Entity> members) {
        Members = members;
    }

    public Entity getCreatedBy() {
        return CreatedBy;
    }

    public void setCreatedBy(Entity createdBy) {
        CreatedBy = createdBy;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity entity){
        this.owner = entity;
    }
}
