/*
 * Client-side model of a disbursement entry. It carries public fields named like the server's
 * keys, a few private pricing fields, and @Exclude-marked client objects such as bitmaps and
 * linked responses. It can be parceled between Android components, but only EntryID and Name cross
 * that boundary. extractCalendarView projects it into a CalendarView, and prepareForServerTransfer
 * rewrites the date fields before upload. Flags is a bit mask handled by setFlag, unsetFlag,
 * isFlagSet and mirrorIfFlagSet.
 */
package com.weldenix.activity.network.holders;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;

import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DateTimeUtils;

import java.util.List;

public class Disbursement extends PhotoAwareHolder implements Parcelable, ISearchType {

    public int EntryID;
	
	public String Name;
	
	public int Flags;
	
	public Entity Relation;
	
	public int EntryID_Parent;
	
	public Entity Owner;
	
	public String DateLastModified;
	
	public String DateCreated;
	
	public int ActivityID_Default;

    public String DateCreatedString;
	
	public String DescriptionHtml;
	
	/**
	 * Set by the initializer, so it starts false in both constructors.
	 */
	public boolean Delete = false;
	
	public int LeadID;

    private int Qty;

    private float Price;

    private int Unit;


	/**
	 * The initializer runs in both constructors, including the Parcel one, so this starts as an
	 * empty array rather than null.
	 */
	@Exclude
	private SparseArray<PhotoChooserViewImpl> bitmapReferencePath = new SparseArray<PhotoChooserViewImpl>();

    /**
     * Copied into the CalendarView as its amount by extractCalendarView.
     */
    private float SupplierBalance;
	
	@Exclude
	private EntrySearchResponse parentEntry;
	
	@Exclude
	private Bitmap ownerImage;
	
	@Exclude
	private LeadResponse leadObject;

    @Exclude
    private String photoPath;

    public Entity Supplier;
	
	// custom fields
	public List<CustomField> CustomFields;

    /**
     * Starts DescriptionHtml as an empty string; the Parcel constructor leaves it null.
     */
    public Disbursement(){
        super();
        DescriptionHtml = "";
    }

    /**
     * Reads fields in the same order writeToParcel writes them, EntryID then Name; changing one
     * order without the other scrambles the values. Every other field keeps its default.
     */
    public Disbursement(Parcel in) {
        this.EntryID = in.readInt();
        this.Name = in.readString();
    }


    public static final Parcelable.Creator<Disbursement> CREATOR
            = new Parcelable.Creator<Disbursement>() {
        public Disbursement createFromParcel(Parcel in) {
            return new Disbursement(in);
        }

        public Disbursement[] newArray(int size) {
            return new Disbursement[size];
        }
    };

    /**
     * Copies identity, description, dates, owner, balance and parent fields into a new
     * CalendarView. The plain description is DescriptionHtml rendered to text by Html.fromHtml, or
     * an empty string when DescriptionHtml is null or empty.
     */
    public CalendarView extractCalendarView() {

        CalendarView callView = new CalendarView();
        callView.setPrimaryKey(EntryID);
        callView.setName(Name);
        callView.setRelation(Relation);
        callView.setDescriptionHtml(DescriptionHtml);
        String descStrippedHtml = "";
        if (!TextUtils.isEmpty(DescriptionHtml)) {
            descStrippedHtml = Html.fromHtml(DescriptionHtml).toString();
        }
        callView.setDescriptionPlainReadOnly(descStrippedHtml);
        callView.setDateLastModified(DateLastModified);
        callView.setOwner(Owner);
        callView.setAmount(SupplierBalance);
        callView.setEntryIDParent(EntryID_Parent);
        callView.setParentEntry(parentEntry);

        return callView;
    }


    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only EntryID and Name; the int flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.EntryID);
        parcel.writeString(Name);
    }

    public int getEntryID(){
        return EntryID;
    }

    public void setEntryID(int id) {
        this.EntryID = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public int getFlags() {
        return Flags;
    }

    public void setFlags(int flags) {
        this.Flags = flags;
    }

    public Entity getRelation() {
        return Relation;
    }

    public void setRelation( Entity relation) {
        this.Relation = relation;
    }

    public int getEntryID_Parent(){
        return EntryID_Parent;
    }

    public void setEntryID_Parent(int id) {
        this.EntryID_Parent = id;
    }

    public Entity getOwner() {
        return Owner;
    }

    public void setOwner( Entity owner) {
        this.Owner = owner;
    }

    public String getDateLastModified() {
        return DateLastModified;
    }

    public void setDateLastModified( String dateLastModified) {
        this.DateLastModified = dateLastModified;
    }

    public String getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.DateCreated = dateCreated;
    }

    public int getActivityID_Default(){
        return ActivityID_Default;
    }

    public void setActivityID_Default(int id) {
        this.ActivityID_Default = id;
    }


    public String getDescriptionHtml(){
        return DescriptionHtml;
    }

    public void setDescriptionHtml(String desc) {
        this.DescriptionHtml = desc;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        this.Delete = delete;
    }

    public int getLeadID() {
        return LeadID;
    }

    public void setLeadID(int leadID) {
        this.LeadID = leadID;
    }

    public List<CustomField> getCustomFields() {
        return CustomFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        CustomFields = customFields;
    }

    public static Parcelable.Creator<Disbursement> getCreator() {
        return CREATOR;
    }

    public float getSupplierBalance() {
        return SupplierBalance;
    }

    public void setSupplierBalance(float supplierBalance) {
        SupplierBalance = supplierBalance;
    }

    public void setParentEntry(EntrySearchResponse entryResponse) {
        parentEntry = entryResponse;
    }

    public EntrySearchResponse getParentEntry() {
        return parentEntry;
    }

    public void setOwnerImage(Bitmap image) {
        this.ownerImage = image;
    }

    public Bitmap getOwnerImage() {
        return ownerImage;
    }

    public void setLeadObject(LeadResponse object) {
        this.leadObject = object;
    }

    public LeadResponse getLeadObject() {
        return leadObject;
    }

    /**
     * Afterwards DateLastModified is null, and DateCreated and DateCreatedString both hold
     * DateCreated as converted by DateTimeUtils.convertToServerSaveFormat. Calling it twice
     * converts the already converted value again.
     */
    public void prepareForServerTransfer() {
        DateLastModified = null;
        DateCreated = DateTimeUtils.convertToServerSaveFormat(DateCreated);
        DateCreatedString = DateCreated;
    }


    public Entity getSupplier() {
        return Supplier;
    }

    public void setSupplier(Entity supplier) {
        Supplier = supplier;
    }

	@Override
	public String toString() {
		// Name "Fuel" with EntryID 12 gives "Fuel 12"; a null Name prints as "null".
		return Name + " " + EntryID;
	}

    public String getDateCreatedString() {
        return DateCreatedString;
    }

    public void setDateCreatedString(String dateCreatedString) {
        DateCreatedString = dateCreatedString;
    }


    public int getQty() {
        return Qty;
    }

    public void setQty(int qty) {
        Qty = qty;
    }

    public float getPrice() {
        return Price;
    }

    public void setPrice(float price) {
        Price = price;
    }

    public int getUnit() {
        return Unit;
    }

    public void setUnit(int unit) {
        Unit = unit;
    }

    /**
     * True if any bit of flag is set: with Flags 5, isFlagSet(4) and isFlagSet(6) are true, and
     * isFlagSet(2) is false.
     */
    public boolean isFlagSet(int flag)
    {
        return (Flags & flag) != 0;
    }

    /**
     * Returns flag itself when any of its bits is set, else 0. With Flags 5, mirrorIfFlagSet(4)
     * gives 4 and mirrorIfFlagSet(2) gives 0; mirrorIfFlagSet(6) gives 6 even though only bit 4
     * matches.
     */
    public int mirrorIfFlagSet(int flag)
    {
        return (Flags & flag) == 0 ? 0 : flag;
    }

    /**
     * Setting an already set bit changes nothing; Flags 5 with setFlag(2) becomes 7.
     */
    public void setFlag(int flag)
    {
        Flags |= flag;
    }

    /**
     * Clears every bit of flag; Flags 7 with unsetFlag(6) becomes 1.
     */
    public void unsetFlag(int flag)
    {
        Flags &= ~flag;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public SparseArray<PhotoChooserViewImpl> getBitmapReferencePath() {
        return this.bitmapReferencePath;
    }

    public void setBitmapReferencePath(SparseArray<PhotoChooserViewImpl> bitmapRefPath) {
        this.bitmapReferencePath = bitmapRefPath;
    }

}
