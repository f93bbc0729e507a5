/*
 * Holds a contact record whose kind (company, workgroup, employee or person) is told apart by bits
 * in flags. Its fields map to JSON keys through Gson SerializedName, alongside client-only state
 * such as avatar, photo path and mailing-list edits. A parcel carries only id, name, flags, delete
 * mark and email. getRelatedCompanyNames reads either a live company list or a precomputed string,
 * depending on isSimple. The two subscription methods compare the original mailing-list ids with
 * the current lists, and prepareForServerTransfer clears client-only values before sending.
 */
package com.weldenix.activity.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.network.holders.MailingList;
import com.weldenix.activity.network.holders.PhotoAwareHolder;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;

import java.util.ArrayList;
import java.util.List;

public class Entity extends PhotoAwareHolder implements Parcelable {
    public Entity() {
    }

    public Entity(int id) {
        entityID = id;
    }

    public Entity(int id, String name) {
        entityID = id;
        this.name = name;
    }


    /**
     * Must read in the same order writeToParcel writes: id, name, flags, delete byte, then email.
     */
    public Entity(Parcel in) {
        entityID = in.readInt();
        name = in.readString();
        flags = in.readInt();
        delete = in.readByte() != 0;
        email = in.readString();
    }

    /**
     * Copies only id, name, flags and delete mark into a new plain Entity. Email, tags, companies
     * and all other fields stay at their defaults, and the copy is never simple.
     */
    public Entity makeCopy() {
        Entity entity = new Entity();
        entity.entityID = entityID;
        entity.name = name;
        entity.flags = flags;
        entity.delete = delete;
        return entity;
    }

    /**
     * Builds a lightweight entity whose company names arrive as one preformatted string. Setting
     * isSimple makes getRelatedCompanyNames return that string instead of joining
     * relatedCompanies, which stays null here.
     */
    public static Entity createSimple(int entityID, String name, String relatedCompanyNames, int flags) {
        Entity result = new Entity();
        result.entityID = entityID;
        result.name = name;
        result.relatedCompanyNames = relatedCompanyNames;
        result.flags = flags;
        result.isSimple = true;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor; fields beyond these five are not parceled.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(entityID);
        parcel.writeString(name);
        parcel.writeInt(flags);
        parcel.writeByte((byte) (delete ? 1 : 0));
        parcel.writeString(email);
    }

    public int getEntityID() {
        return this.entityID;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    /**
     * JSON key EntityID; also the sole basis of equals and hashCode.
     */
    @SerializedName("EntityID")
    protected int entityID;

    @SerializedName("Name")
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Exclude
    protected Bitmap avatar;

    @Override
    public String toString() {
        return name + " id: " + entityID + " id: " +  getType().repr();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity && ((Entity)o).entityID == this.entityID;
    }

    @Override
    public int hashCode() {
        return this.entityID;
    }

    /**
     * Set only by createSimple; selects which source getRelatedCompanyNames reads.
     */
    @Exclude
    private boolean isSimple;

    @SerializedName("RelatedCompanies")
    protected List<Company> relatedCompanies;

    public List<Company> getRelatedCompanies() {
        return relatedCompanies;
    }

    public void setRelatedCompanies(List<Company> relatedCompanies) {
        this.relatedCompanies = relatedCompanies;
    }

    /**
     * Parceled as one byte, 1 for true and 0 for false.
     */
    @SerializedName("Delete")
    public boolean delete;

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    @SerializedName("Email")
    protected String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEntityID(int entityID) {
        this.entityID = entityID;
    }

    /**
     * Bit set decoded by getType and getTypeInt; also copied by makeCopy and parceled.
     */
    @SerializedName("Flags")
    protected int flags;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @SerializedName("Language")
    protected String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Starts as an empty list, but setTags can replace it with null, which getTagIds handles.
     */
    @SerializedName("Tags")
    protected List<Tag> tags = new ArrayList<Tag>();

    public List<Tag> getTags() {
        return tags;
    }

    /**
     * Copies each tag's id in list order; a null tag list gives an empty array rather than null.
     */
    public int[] getTagIds() {
        int[] result;
        if (this.tags != null) {
            result = new int[this.tags.size()];
            for (int i = 0; i < result.length; i++) {
                Tag tag = this.tags.get(i);
                result[i] = tag.getTagID();
            }
        } else {
            result = new int[0];
        }
        return result;
    }

    /**
     * Joins the ids with commas and no spaces: tags with ids 4, 9 and 12 give "4,9,12", and no
     * tags give an empty string.
     */
    public String getTagIdsStr() {
        int[] ids = getTagIds();
        StringBuilder sbResult = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            sbResult.append(id);
            if (i < ids.length - 1) {
                sbResult.append(",");
            }
        }
        return sbResult.toString();
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    @SerializedName("Website")
    protected String website;

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @SerializedName("CustomFields")
    protected List<CustomField> customFields;

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    @Exclude
    private String relatedCompanyNames;

    public static final Creator<Entity> CREATOR = new Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel parcel) {
            return new Entity(parcel);
        }

        @Override
        public Entity[] newArray(int i) {
            return new Entity[i];
        }
    };

    /**
     * Returns the same CREATOR instance through a method.
     */
    public static Parcelable.Creator<Entity> getCreator() {
        return CREATOR;
    }

    /**
     * For a full entity, joins company names with ", " (names A and B give "A, B"), and gives an
     * empty string when the list is null or empty. For a simple entity, returns the stored string
     * as is, which may be null.
     */
    public String getRelatedCompanyNames() {
        if (!isSimple) {
            StringBuilder sbResult = new StringBuilder();
            if (this.relatedCompanies != null && this.relatedCompanies.size() > 0) {
                for (int i = 0; i < this.relatedCompanies.size(); i++) {
                    Company company = this.relatedCompanies.get(i);
                    sbResult.append(company.getName());
                    if (i != this.relatedCompanies.size() - 1) {
                        sbResult.append(", ");
                    }
                }
            }
            return sbResult.toString();
        } else {
            return relatedCompanyNames;
        }
    }

    @SerializedName("DateLastModifiedString")
    protected String dateLastModified;

    public String getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(String dateLastModified) {
        this.dateLastModified = dateLastModified;
    }


    /**
     * Tests bits in a fixed order (Company, Workgroup, Employee, Person) and returns the first one
     * set, so flags with both the Company and Person bits give Company; no matching bit gives All.
     */
    public EEntityFlags getType() {
        if ((flags & EEntityFlags.Company.value()) != 0) return EEntityFlags.Company;
        else if ((flags & EEntityFlags.Workgroup.value()) != 0) return EEntityFlags.Workgroup;
        else if ((flags & EEntityFlags.Employee.value()) != 0) return EEntityFlags.Employee;
        else if ((flags & EEntityFlags.Person.value()) != 0) return EEntityFlags.Person;
        return EEntityFlags.All;
    }

    /**
     * Same test order as getType but returns the mask int; the two must stay in step.
     */
    public int getTypeInt() {
        if ((flags & EEntityFlags.Company.value()) != 0) return EEntityFlags.Company.value();
        else if ((flags & EEntityFlags.Workgroup.value()) != 0) return EEntityFlags.Workgroup.value();
        else if ((flags & EEntityFlags.Employee.value()) != 0) return EEntityFlags.Employee.value();
        else if ((flags & EEntityFlags.Person.value()) != 0) return EEntityFlags.Person.value();
        return EEntityFlags.All.value();
    }

    @SerializedName("AlternateEmails")
    protected List<AlternateEmail> alternateEmails;

    public List<AlternateEmail> getAlternateEmails() {
        return alternateEmails;
    }

    public void setAlternateEmails(List<AlternateEmail> alternateEmails) {
        this.alternateEmails = alternateEmails;
    }

    protected String Mobile;

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    protected String PasswordSHA256Hash;

    protected String PasswordSHA256Salt;

    private List<Address> Addresses;

    public List<Address> getAddresses() {
        return Addresses;
    }

    public void setAddresses(List<Address> addresses) {
        Addresses = addresses;
    }

    /**
     * Current mailing lists for this entity, compared by id with mOriginalMailingListIds to work
     * out subscription changes.
     */
    @Exclude
    protected ArrayList<MailingList> mRelatedMailingLists;
    public ArrayList<MailingList> getRelatedMailingLists() {
        return mRelatedMailingLists;
    }

    public void setRelatedMailingLists(ArrayList<MailingList> relatedMailingLists) {
        mRelatedMailingLists = relatedMailingLists;
    }

    /**
     * Mailing-list ids as first loaded; the baseline for both subscription diffs.
     */
    @Exclude
    protected ArrayList<Integer> mOriginalMailingListIds;
    public ArrayList<Integer> getOriginalMailingListIds() {
        return mOriginalMailingListIds;
    }

    public void setOriginalMailingListIds(ArrayList<Integer> originalMailingListIds) {
        mOriginalMailingListIds = originalMailingListIds;
    }

    /**
     * Returns original ids absent from the current lists, in original order: original [3, 5] with
     * current list ids [5, 7] gives [3]. The result is empty when there are no originals. When
     * originals exist, mRelatedMailingLists must be non-null or the inner loop throws.
     */
    public List<Integer> getSubscriptionsToRemove() {
        List<Integer> result = new ArrayList<Integer>();
        if (mOriginalMailingListIds != null) {
            for (Integer mailingListId : mOriginalMailingListIds) {
                boolean found = false;
                for (MailingList mailingList : mRelatedMailingLists) {
                    if (mailingList.getId() == mailingListId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    result.add(mailingListId);
                }
            }
        }
        return result;
    }

    /**
     * Returns ids of current lists not among the originals; the same example gives [7]. Neither
     * list is null-checked, so both must be set before calling, and each original Integer is
     * unboxed, so a null entry throws.
     */
    public List<Integer> getSubscriptionsToAdd() {
        List<Integer> result = new ArrayList<Integer>();
            for (MailingList mailingList : mRelatedMailingLists) {
                boolean found = false;
                for(int mailingListId : mOriginalMailingListIds) {
                    if (mailingList.getId() == mailingListId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    result.add(mailingList.getId());
                }
            }
        return result;
    }

    private int OwnerID;

    public int getOwnerID() {
        return OwnerID;
    }

    public void setOwnerID(int ownerID) {
        OwnerID = ownerID;
    }

    /**
     * Clears avatar, relatedCompanyNames and dateLastModified on this object itself, not on a
     * copy, so they are gone locally afterwards; a simple entity's getRelatedCompanyNames then
     * returns null.
     */
    public void prepareForServerTransfer() {
            avatar = null;
            relatedCompanyNames = null;
            dateLastModified = null;
    }

    private String TwitterID;

    public String getTwitterID() {
        return TwitterID;
    }

    private String FacebookID;

    public String getFacebookID() {
        return FacebookID;
    }

    private String GooglePlusSocialID;

    public String getGooglePlusSocialID() {
        return GooglePlusSocialID;
    }

    private String LinkedInUrl;

    public String getLinkedInUrl() {
        return LinkedInUrl;
    }

    private String TwitterName;

    public String getTwitterName() {
        return TwitterName;
    }

    private String TwitterUrl;

    public String getTwitterUrl() {
        return TwitterUrl;
    }

    private String FacebookUrl;

    public String getFacebookUrl() {
        return FacebookUrl;
    }

    private String GooglePlusSocialUrl;

    public String getGooglePlusSocialUrl() {
        return GooglePlusSocialUrl;
    }

    @Exclude
    private String photoPath;

    public void setPhotoPath(String path) {
        photoPath = path;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public SparseArray<PhotoChooserViewImpl> getBitmapReferencePath() {
        return bitmapReferencePath;
    }

    public void setBitmapReferencePath(SparseArray<PhotoChooserViewImpl> bitmapReferencePath) {
        this.bitmapReferencePath = bitmapReferencePath;
    }

    /**
     * Starts as an empty SparseArray mapping int keys to photo chooser views; the setter can
     * replace it with another map or null.
     */
    @Exclude
    private SparseArray<PhotoChooserViewImpl> bitmapReferencePath = new SparseArray<>();
}
