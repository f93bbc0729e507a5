/*
 * Represents an employee entity that can be passed between Android components as a Parcelable,
 * carrying id, name, flags and delete mark, and that compares and hashes by id alone.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Employee extends Person implements Parcelable {
    public Employee() {
        super();
    }

    public Employee(int id) {
        super();
        entityID = id;
    }

    public Employee(int id, String name) {
        super();
        entityID = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, name, flags, then the
     * delete byte. Changing one side without the other misreads the parcel.
     */
    public Employee(Parcel in) {
        entityID = in.readInt();
        name = in.readString();
        flags = in.readInt();
        delete = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(entityID);
        parcel.writeString(name);
        parcel.writeInt(flags);
        parcel.writeByte((byte) (delete ? 1 : 0));
    }

    public static final Parcelable.Creator<Employee> CREATOR = new Creator<Employee>() {
        @Override
        public Employee createFromParcel(Parcel parcel) {
            return new Employee(parcel);
        }

        @Override
        public Employee[] newArray(int i) {
            return new Employee[i];
        }
    };

    @Override
    public String toString() {
        // getType decodes flags, so the text ends with the entity type label.
        return name + " id: " + entityID + " id: " +  getType().repr();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only entityID, matching hashCode, so two employees with the same id but
        // different names are equal and collide in sets and maps.
        return o instanceof Employee && ((Employee)o).entityID == this.entityID;
    }

    @Override
    public int hashCode() {
        return this.entityID;
    }
}
