/*
 * Wraps an entity ID so it can pass through a Parcel; writeToParcel and the Parcel constructor
 * move that single int in matching order.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RedirectEntity implements Parcelable {
    public static final Parcelable.Creator<RedirectEntity> CREATOR = new Parcelable.Creator<RedirectEntity>() {
        @Override
        public RedirectEntity createFromParcel(Parcel source) {
            return new RedirectEntity(source);
        }

        @Override
        public RedirectEntity[] newArray(int size) {
            return new RedirectEntity[size];
        }
    };
    private int EntityID;
    private boolean IsRequest;

    public RedirectEntity(int entityID) {
        this.EntityID = entityID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors writeToParcel, which writes EntityID alone, so IsRequest keeps its default of false
     * here.
     */
    public RedirectEntity(Parcel in) {
        EntityID = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(EntityID);
    }
}
