/*
 * Models a person entity, setting its flags to the Person type value in both plain constructors,
 * while the Parcel constructor restores whatever flags were written. Parceling carries entityID,
 * name and flags in that order. Equality and hashing rest on entityID alone, so two instances with
 * the same ID match in sets and maps whatever their names. setNameComponentsIfNew splits the
 * combined name into first name and surname for records whose ID is still 0.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.weldenix.activity.util.DevLogger;

import java.util.List;

public class Person extends Entity implements Parcelable {

    protected List<Branch> RelatedBranches;
    private String FirstName, Surname, Title;

    public Person() {
        flags = EEntityFlags.Person.value();
    }

    public Person(int entityID, String name) {
        super();
        this.entityID = entityID;
        this.name = name;
        flags = EEntityFlags.Person.value();
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {

        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads the stream.
     */
    public Person(Parcel in) {
        entityID = in.readInt();
        name = in.readString();
        flags = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(entityID);
        parcel.writeString(name);
        // this.flags is needed here because the flags parameter shadows the field.
        parcel.writeInt(this.flags);
    }

    @Override
    public String toString() {
        return name + " id: " + entityID + " id: " + getType().repr();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o instanceof Person) {
            Person p = (Person) o;
            // Only the ID is compared, so every unsaved person with entityID 0 equals every other
            // one.
            result = (p.entityID == entityID);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Returns the ID itself so that hashing stays consistent with equals.
        return entityID;
    }

    public List<Branch> getRelatedBranches() {
        return RelatedBranches;
    }

    public void setRelatedBranches(List<Branch> relatedBranches) {
        this.RelatedBranches = relatedBranches;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    /**
     * Joins branch names with ", " and no trailing separator, so branches A, B and C give "A, B,
     * C"; a null or empty list gives an empty string.
     */
    public String getRelatedBranchNames() {
        StringBuilder related = new StringBuilder();

        if (RelatedBranches != null && RelatedBranches.size() > 0) {
            for (int i = 0; i < RelatedBranches.size(); i++) {
                related.append(RelatedBranches.get(i).getBranchName());

                if (i != RelatedBranches.size() - 1) {
                    related.append(", ");
                }
            }
        }

        return related.toString();
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public String getSurname() {
        return Surname;
    }

    public void setSurname(String surname) {
        this.Surname = surname;
    }

    public void setNameComponentsIfNew() {

        // Acts only when the ID is 0, the type value equals the Person flag value and the name is
        // non-empty; otherwise FirstName and Surname are left untouched.
        if (entityID == 0 && getTypeInt() == EEntityFlags.Person.value() && !TextUtils.isEmpty(name)) {
            String tName = name.trim();
            // Everything after the last space is taken as the surname
            int delimiterIdx = tName.lastIndexOf(" ");

            // A single word such as "Ann" becomes FirstName only, and Surname keeps its earlier
            // value. " Mary Ann Lee " is trimmed, then split at its last space into "Mary Ann" and
            // "Lee".
            if (delimiterIdx == -1) {
                this.FirstName = tName;
            } else {
                try {
                    this.FirstName = tName.substring(0, delimiterIdx);
                    this.Surname = tName.substring(delimiterIdx + 1);
                } catch (StringIndexOutOfBoundsException e) {
                    DevLogger.d(Person.class.getSimpleName(), e.getMessage());
                }
            }
        }
    }

}
