/*
 * Represents a compact contact record: id, names, flags, email, tags, nested related companies,
 * and an Action code saying whether the record was modified, deleted or restored. extractEntity
 * turns it into a simple Entity, folding the companies into one name string and the Action into
 * the delete mark. Only id and name survive parceling.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.network.holders.Tag;

import java.util.ArrayList;
import java.util.List;

public class EntitySimple implements Parcelable {
    private int EntityID;
    private String FirstName;
    private String Email;
    protected List<EntitySimple> RelatedCompanies;
    private String Name;
    private String MiddleName;
    private int Flags;
    private String Surname;
    private int Action;
    protected List<Tag> Tags;

    /**
     * A named, non-generic list type for a batch of these records.
     */
    static public class Results extends ArrayList<EntitySimple> {
    }

    /**
     * Action codes; extractEntity treats only ACTION_DELETED as a deletion.
     */
    static final public int ACTION_MODIFIED = 0;
    static final public int ACTION_DELETED = 1;
    static final public int ACTION_RESTORED = 2;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only id and name, so a parceled copy loses every other field, including Action and
     * Tags; the Parcel constructor reads the same two values back in this order.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(EntityID);
        parcel.writeString(Name);
    }

    /**
     * The only declared constructor, so the class has no no-argument constructor.
     */
    public EntitySimple(Parcel in) {
        EntityID = in.readInt();
        Name = in.readString();
    }

    public static final Creator<EntitySimple> CREATOR = new Creator<EntitySimple>() {
        @Override
        public EntitySimple createFromParcel(Parcel parcel) {
            return new EntitySimple(parcel);
        }

        @Override
        public EntitySimple[] newArray(int i) {
            return new EntitySimple[i];
        }
    };

    public Entity extractEntity() {
        Entity entity = Entity.createSimple(EntityID, Name, getRelatedCompanyNames(), Flags);
        // The local contact table also keeps the email and tag ids, and drops deleted contacts
        // (Action).
        entity.setEmail(Email);
        // Null Tags leave the entity's default empty tag list in place instead of setting it to
        // null.
        if (Tags != null) {
            entity.setTags(Tags);
        }
        // Modified (0) and restored (2) both give delete false; only 1 gives true.
        entity.setDelete(Action == ACTION_DELETED);
        return entity;
    }

    @Override
    public String toString() {
        return "Name: " + Name + "; id: " + EntityID + "; action: " + Action;
    }

    /**
     * Joins the nested records' names with ", ", so companies named A and B give "A, B". Null or
     * empty RelatedCompanies give "", so extractEntity never passes null from here.
     */
    public String getRelatedCompanyNames() {
        StringBuilder sbResult = new StringBuilder();
        if (this.RelatedCompanies != null && this.RelatedCompanies.size() > 0) {
            for (int i = 0; i < this.RelatedCompanies.size(); i++) {
                EntitySimple company = this.RelatedCompanies.get(i);
                sbResult.append(company.getName());
                if (i != this.RelatedCompanies.size() - 1) {
                    sbResult.append(", ");
                }
            }
        }
        return sbResult.toString();
    }

    public int getAction() {
        return Action;
    }

    public void setAction(int action) {
        Action = action;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public int getEntityID() {
        return EntityID;
    }

    public void setEntityID(int entityID) {
        EntityID = entityID;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public int getFlags() {
        return Flags;
    }

    public void setFlags(int flags) {
        Flags = flags;
    }

    public String getMiddleName() {
        return MiddleName;
    }

    public void setMiddleName(String middleName) {
        MiddleName = middleName;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSurname() {
        return Surname;
    }

    public void setSurname(String surname) {
        Surname = surname;
    }

    public List<EntitySimple> getRelatedCompanies() {
        return RelatedCompanies;
    }

    public void setRelatedCompanies(List<EntitySimple> relatedCompanies) {
        RelatedCompanies = relatedCompanies;
    }

    public List<Tag> getTags() {
        return Tags;
    }

    public void setTags(List<Tag> tags) {
        Tags = tags;
    }
}
