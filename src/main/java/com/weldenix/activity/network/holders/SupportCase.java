/*
 * Holds a support case's fields as public, directly writable members with matching accessors, and
 * turns the case into other app models: a CalendarView for calendar display and an
 * EntrySearchResponse flagged as a support case. Before sending, prepareForServerTransfer rewrites
 * the date strings in place into the server save format and copies the due date into
 * DateDueString. Parcelling carries only EntryID and Name, so a case rebuilt from a Parcel has
 * every other field at its default, including a null DescriptionHtml. Fields marked @Exclude hold
 * client-side objects such as the owner bitmap, lead, priority stage and parent entry, reached
 * only through their own accessors.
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
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DateTimeUtils;

import java.util.List;

public class SupportCase implements Parcelable, ISearchType {
    public int EntryID;
    public String Name;
    public int Flags;
    public Entity Relation;
    public int EntryID_Parent;
    public Entity Owner;
    public String DateEnd;
    public String DateDue;
    public String DateLastModified;
    public String DateLastModifiedString;
    public String DateCreated;
    public String DateLastContact;

    public int getActivityID_Default() {
        return ActivityID_Default;
    }

    public void setActivityID_Default(int activityID_Default) {
        ActivityID_Default = activityID_Default;
    }

    public int ActivityID_Default;
    public int Priority;
    public String DescriptionHtml;
    public int LeadID;
    public int Status;
    public List<CustomField> CustomFields;
    public Entity Company;
    public java.util.List<Tag> Tags;
    public SupportCaseType Type;
    public boolean Delete = false;

    @Exclude
    private LeadResponse leadObject;

    @Exclude
    private EntryCustomStage priorityObject;

    @Exclude
    private Bitmap ownerImage;

    /**
     * Created at declaration, so it is non-null after either constructor, including the Parcel
     * one; getBitmapReferencePath hands out this same instance, so callers fill it in place, keyed
     * by int.
     */
    @Exclude
    private SparseArray<PhotoChooserViewImpl> bitmapReferencePath = new SparseArray<PhotoChooserViewImpl>();

    @Exclude
    private EntrySearchResponse parentEntry;

    /**
     * Set by prepareForServerTransfer to the converted DateDue; extractCalendarView passes DateDue
     * itself, not this field, as the due string.
     */
    public String DateDueString;

    /**
     * Starts DescriptionHtml as empty rather than null; the Parcel constructor does not run this,
     * so a parcelled copy has it null.
     */
    public SupportCase(){
        DescriptionHtml = "";
    }

    /**
     * Copies id, name, relation, owner, dates, priority and status onto a new CalendarView, with
     * Status going in as the stage and the type fixed to the support case calendar type. Relation
     * and Owner are handed over as the same object references.
     */
    public CalendarView extractCalendarView(){
        CalendarView calendarView = new CalendarView();
        calendarView.setPrimaryKey(getEntryID());
        calendarView.setName(getName());
        calendarView.setRelation(getRelation());
        calendarView.setDescriptionHtml(getDescriptionHtml());
        String descriptionPlainReadOnly = "";
        // TextUtils.isEmpty treats null and "" alike, so either leaves the plain text empty;
        // otherwise Html.fromHtml strips the markup, e.g. "<b>Hi</b>" becomes "Hi".
        if(!TextUtils.isEmpty(getDescriptionHtml())){
            descriptionPlainReadOnly = Html.fromHtml(getDescriptionHtml()).toString();
        }
        calendarView.setDescriptionPlainReadOnly(descriptionPlainReadOnly);
        calendarView.setDateLastModified(getDateLastModified());
        // Reads the field directly, since DateLastModifiedString has no getter.
        calendarView.setDateLastModifiedString(DateLastModifiedString);
        calendarView.setDueUtcString(getDateDue());
        calendarView.setPriority(getPriority());
        calendarView.setpSGStage(getStatus());
        calendarView.setOwner(getOwner());
        calendarView.setType(ECalendarDataType.Support_Case.getType());
        return calendarView;
    }

    /**
     * Builds a minimal search entry from id and name only, tagged with the support case flag; this
     * case's own Flags value is not carried over.
     */
    public EntrySearchResponse extractEntry(){
        EntrySearchResponse entry = new EntrySearchResponse(getEntryID(), getName());
        entry.setFlags(EEntryFlags.SupportCase.value());
        return entry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes EntryID then Name; the Parcel constructor must read them back in this same order and
     * with the same types.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(EntryID);
        parcel.writeString(Name);
    }

    public static final Parcelable.Creator<SupportCase> CREATOR = new Parcelable.Creator<SupportCase>(){

        @Override
        public SupportCase createFromParcel(Parcel parcel) {
            return new SupportCase(parcel);
        }

        @Override
        public SupportCase[] newArray(int i) {
            return new SupportCase[i];
        }
    };

    /**
     * Restores only the two parcelled fields; the field initializer still creates
     * bitmapReferencePath, but DescriptionHtml stays null because the no-arg constructor does not
     * run.
     */
    public SupportCase(Parcel parcel){
        EntryID = parcel.readInt();
        Name = parcel.readString();
    }

    public int getEntryID() {
        return EntryID;
    }

    public void setEntryID(int entryID) {
        EntryID = entryID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public SupportCaseType getType() {
        return Type;
    }

    public void setType(SupportCaseType type) {
        Type = type;
    }

    public int getFlags() {
        return Flags;
    }

    public void setFlags(int flags) {
        Flags = flags;
    }

    public Entity getRelation() {
        return Relation;
    }

    public void setRelation(Entity relation) {
        Relation = relation;
    }

    public int getEntryID_Parent() {
        return EntryID_Parent;
    }

    public void setEntryID_Parent(int entryID_Parent) {
        EntryID_Parent = entryID_Parent;
    }

    public Entity getOwner() {
        return Owner;
    }

    public void setOwner(Entity owner) {
        Owner = owner;
    }

    public String getDateEnd() {
        return DateEnd;
    }

    public void setDateEnd(String dateEnd) {
        DateEnd = dateEnd;
    }

    public String getDateDue() {
        return DateDue;
    }

    public void setDateDue(String dateDue) {
        DateDue = dateDue;
    }

    public String getDateLastModified() {
        return DateLastModified;
    }

    public void setDateLastModified(String dateLastModified) {
        DateLastModified = dateLastModified;
    }

    public String getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(String dateCreated) {
        DateCreated = dateCreated;
    }

    public String getDateLastContact() {
        return DateLastContact;
    }

    public void setDateLastContact(String dateLastContact) {
        DateLastContact = dateLastContact;
    }

    public int getPriority() {
        return Priority;
    }

    public void setPriority(int priority) {
        Priority = priority;
    }

    public String getDescriptionHtml() {
        return DescriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        DescriptionHtml = descriptionHtml;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }

    public List<Tag> getTags() {
        return Tags;
    }

    public void setTags(List<Tag> tags) {
        Tags = tags;
    }

    public int getLeadID() {
        return LeadID;
    }

    public void setLeadID(int leadID) {
        LeadID = leadID;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public List<CustomField> getCustomFields() {
        return CustomFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        CustomFields = customFields;
    }

    public static Creator<SupportCase> getCreator() {
        return CREATOR;
    }

    public void setLeadObject(LeadResponse leadObject) {
        this.leadObject = leadObject;
    }

    public LeadResponse getLeadObject() {
        return leadObject;
    }

    public void setParentEntry(EntrySearchResponse parentEntry) {
        this.parentEntry = parentEntry;
    }

    public EntrySearchResponse getParentEntry() {
        return parentEntry;
    }

    public void setOwnerImage(Bitmap ownerImage) {
        this.ownerImage = ownerImage;
    }

    public Bitmap getOwnerImage() {
        return ownerImage;
    }

    public void setPriorityObject(EntryCustomStage priorityObject) {
        this.priorityObject = priorityObject;
    }

    public EntryCustomStage getPriorityObject() {
        return priorityObject;
    }

    /**
     * Converts each date field in place with DateTimeUtils, so afterwards the object holds
     * server-format strings; running it a second time feeds already converted values back through
     * the converter.
     */
    public void prepareForServerTransfer(){
        setDateEnd(DateTimeUtils.convertToServerSaveFormat(getDateEnd()));
        setDateDue(DateTimeUtils.convertToServerSaveFormat(getDateDue()));
        setDateCreated(DateTimeUtils.convertToServerSaveFormat(getDateCreated()));
        setDateLastContact(DateTimeUtils.convertToServerSaveFormat(getDateLastContact()));
        setDateLastModified(DateTimeUtils.convertToServerSaveFormat(getDateLastModified()));
        // Runs after DateDue is converted, so DateDueString receives the server-format value.
        setDateDueString(getDateDue());
    }

    @Override
    public String toString() {
        // E.g. name "Printer" and id 42 give "Printer 42"; a null name prints as "null".
        return getName()+" "+getEntryID();
    }

    public Entity getCompany() {
        return Company;
    }

    public void setCompany(Entity company) {
        Company = company;
    }

    /**
     * Formats EntryID as "#" plus the id with a dash before its last four digits. Ids of up to
     * four digits are zero-padded after a "0-" prefix: 42 gives "0-0042", then "#0-0042". Longer
     * ids get the dash four digits from the end: 123456 becomes "12-3456", then "#12-3456".
     */
    public String getDisplayId(){
        StringBuilder stringBuilder = new StringBuilder();

        String idString = String.valueOf(getEntryID());
        int lenght = idString.length();
        if(lenght <= 4){
            stringBuilder.append("0-");
            // Pads to exactly four digits; at length 4 the loop runs zero times, so 1234 gives
            // "0-1234".
            for(int i = 0; i < 4 - lenght; i++)
                stringBuilder.append("0");
            stringBuilder.append(idString);
        } else {
            stringBuilder.append(idString);
            stringBuilder.insert(lenght - 4, "-");
        }

        // The hash is prepended last so the dash offset computed from lenght above is measured on
        // the bare digits.
        stringBuilder.insert(0, "#");

        return stringBuilder.toString();
    }

    public String getDateDueString() {
        return DateDueString;
    }

    public void setDateDueString(String dateDueString) {
        DateDueString = dateDueString;
    }

    public SparseArray<PhotoChooserViewImpl> getBitmapReferencePath() {
        return bitmapReferencePath;
    }
}
