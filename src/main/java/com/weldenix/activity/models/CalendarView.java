/*
 * Holds one calendar or activity record as the server sends it in JSON. Gson fills most fields
 * through their @SerializedName keys, and setters add client-side extras such as sub-item maps,
 * stage objects and an owner bitmap. The numeric type field decides how the record is turned into
 * other models: extractActivityStreamItem branches on it to build a stream item, getIconResId
 * picks a drawable from it, and extractEntry passes it along. Date getters parse the server
 * strings through DateTimeUtils2 or DateTimeUtils, and the Calendar-based helpers derive a day of
 * month, preferring a stored inclusive day over the start time. As a Parcelable it sends only six
 * fields through a Parcel, in a fixed order that the Parcel constructor must read back
 * identically. createCopyForUpcomingEvents copies those same six fields plus the inclusive day.
 */
package com.weldenix.activity.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.R;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.DateTimeUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarView implements Parcelable {

    /**
     * Percent value at which isComplete reports the record as finished.
     */
    public static final int PERCENT_COMPLETE_VALUE = 100;

    /**
     * The annotation strings are the JSON keys Gson matches, not the Java names, so renaming a
     * field keeps its mapping while editing a string changes which key fills it.
     */
    @SerializedName("__type")
    private String __type;
    /**
     * Gson builds this class through its no-arg constructor, so when the key is absent the initial
     * empty list stays in place; a JSON null for the key replaces it with null.
     */
    @SerializedName("Members")
    private List<Object> members = new ArrayList<Object>();
    @SerializedName("Triggers")
    private Object triggers;
    @SerializedName("Children")
    private List<Object> children = new ArrayList<Object>();
    @SerializedName("RRulePeriods")
    private List<RRulePeriod> rRulePeriods = new ArrayList<RRulePeriod>();
    @SerializedName("IsAllDay")
    private boolean isAllDay;
    @SerializedName("PrimaryKey")
    private int primaryKey;
    /**
     * Record kind, compared against ECalendarDataType.getType() values in
     * extractActivityStreamItem and getIconResId; a value matching none of them yields a null
     * stream item and the projects icon respectively.
     */
    @SerializedName("Type")
    private int type;
    @SerializedName("TypeName")
    private String typeName;
    /**
     * Parent entry id; for Journal records extractActivityStreamItem passes it on as the parent id
     * and also checks the ancestor against it before taking the ancestor's name.
     */
    @SerializedName("EntryID_Parent")
    private int entryIDParent;
    @SerializedName("NotationID_Parent")
    private int notationIDParent;
    @SerializedName("IsEntryType")
    private boolean isEntryType;
    @SerializedName("CalendarID")
    private int calendarID;
    @SerializedName("Name")
    private String name;
    @SerializedName("Color")
    private String color;
    @SerializedName("EditUrl")
    private String editUrl;
    @SerializedName("Start")
    private String start;
    @SerializedName("End")
    private String end;
    @SerializedName("Due")
    private String due;
    @SerializedName("DateLastModified")
    private String dateLastModified;
    @SerializedName("DateCreated")
    private String dateCreated;
    @SerializedName("DateCompleted")
    private String dateCompleted;
    /**
     * The owner's entity id becomes the owner id of built Discussion and stream items;
     * extractDiscussion substitutes -1 when this is null.
     */
    @SerializedName("Owner")
    private Entity owner;
    @SerializedName("Priority")
    private int priority;
    @SerializedName("IsProgressInherited")
    private boolean isProgressInherited;
    @SerializedName("PercentComplete")
    private int percentComplete;
    @SerializedName("LastContact")
    private String lastContact;
    @SerializedName("SortOrder")
    private int sortOrder;
    @SerializedName("HierarchyId")
    private String hierarchyId;
    /**
     * Raw start timestamp read by Journal stream items, getDayRelativeToday and
     * getStartDayOfMonth, while Event items and the range strings use startUtcString instead; keep
     * the two apart when changing date handling.
     */
    @SerializedName("StartUtc")
    private String startUtc;
    @SerializedName("EndUtc")
    private String endUtc;
    @SerializedName("DueUtc")
    private String dueUtc;
    @SerializedName("DateCompletedUtc")
    private String dateCompletedUtc;
    /**
     * Nested record of this same class; only its EntryID and name are read, when a Journal stream
     * item is built.
     */
    @SerializedName("Ancestor")
    private CalendarView ancestor;
    @SerializedName("Lead")
    private Object lead;
    /**
     * Copied as the stream item amount for Journal and finance-type records, and only when
     * relation is set.
     */
    @SerializedName("Amount")
    private float amount;
    @SerializedName("Delete")
    private boolean delete;
    /**
     * Start string that travels through the Parcel and feeds getRangeString,
     * getRangeStringInclusive and Event stream items.
     */
    @SerializedName("StartUtcString")
    private String startUtcString;
    @SerializedName("EndUtcString")
    private String endUtcString;
    @SerializedName("DueUtcString")
    private String dueUtcString;
    @SerializedName("DateCompletedUtcString")
    private Object dateCompletedUtcString;
    @SerializedName("LastContactUtcString")
    private Object lastContactUtcString;
    @SerializedName("EmailToInfoHtml")
    private Object emailToInfoHtml;
    @SerializedName("DescriptionHtml")
    private String descriptionHtml;
    @SerializedName("DurationUnCropped")
    private DurationUnCropped durationUnCropped;
    @SerializedName("ActivityID")
    private int activityID;
    @SerializedName("ActivityName")
    private String activityName;
    /**
     * Public, unlike the other fields, so callers can reach it without getRelation; stream items
     * take their client name from it.
     */
    @SerializedName("Relation")
    public Entity relation;
    @SerializedName("Company")
    private Entity company;
    @SerializedName("EntryFlags")
    private int entryFlags;
    @SerializedName("ProjectFlags")
    private int projectFlags;
    @SerializedName("NotationFlags")
    private int notationFlags;
    @SerializedName("LeadFlags")
    private int leadFlags;
    @SerializedName("SpansForward")
    private boolean spansForward;
    @SerializedName("SpansBackwards")
    private boolean spansBackwards;
    @SerializedName("Sequence")
    private int sequence;
    @SerializedName("EndUnCropped")
    private String endUnCropped;
    @SerializedName("Duration")
    private Duration duration;
    @SerializedName("PagedIndent")
    private int pagedIndent;
    @SerializedName("OverlapCount")
    private int overlapCount;
    @SerializedName("Occurrence")
    private int occurrence;
    @SerializedName("SupportCaseStatus")
    private int supportCaseStatus;
    @SerializedName("IsUnread")
    private boolean isUnread;
    @SerializedName("IsUpdated")
    private boolean isUpdated;
    @SerializedName("MailQueueData")
    private Object mailQueueData;
    @SerializedName("RRule")
    private String rRule;
    @SerializedName("Code")
    private String code;
    @SerializedName("MIMEType")
    private Object mIMEType;
    @SerializedName("Size")
    private int size;
    @SerializedName("SizeString")
    private Object sizeString;
    @SerializedName("Guid")
    private Object guid;
    @SerializedName("DescriptionPlainReadOnly")
    private String descriptionPlainReadOnly;
    @SerializedName("DateCreatedUtcString")
    private String dateCreatedUtcString;
    @SerializedName("PSG_Applied")
    private int pSGApplied;
    @SerializedName("PSG_InheritEntryID")
    private int pSGInheritEntryID;
    @SerializedName("PSG_Stage")
    private int pSGStage;
    @SerializedName("CustomFields")
    private List<Object> customFields;
    @SerializedName("IsRestricted")
    private boolean isRestricted;
    /**
     * First choice for getDateLastModified and the date string handed to every stream item; the
     * plain dateLastModified string is only the fallback.
     */
    @SerializedName("DateLastModifiedString")
    private String dateLastModifiedString;
    private int leadId;
    /**
     * Amount reported for Lead stream items instead of amount; it has a setter but no getter and
     * is read only in extractActivityStreamItem.
     */
    private float value;
    /**
     * Written to and read from the Parcel and copied by createCopyForUpcomingEvents, but
     * getInclusiveDayOfMonth computes its answer from mInclusiveDay or startUtc rather than
     * returning this field.
     */
    private int dayOfMonth;
    private EntryCustomStage projectStage;
    private EntryCustomStage priorityObject;
    /**
     * Sub-item names keyed by int id; SparseArray maps primitive int keys, so no Integer boxing is
     * involved.
     */
    private SparseArray<String> subProjs;
    private SparseArray<String> subTasks;
    private SparseArray<String> subDiscs;
    private SparseArray<String> subDocs;
    /**
     * Decoded owner picture held alongside the record; it is neither parceled nor copied by any of
     * the copy helpers.
     */
    private Bitmap ownerImageBitmap;
    private String SalesProcessName;
    private String stageName;
    /**
     * Entry id kept apart from primaryKey; extractAttachTo copies both, and the Journal branch
     * compares the ancestor's value of this field with entryIDParent.
     */
    private int EntryID;
    private EntryCustomStage caseStatus;
    private EntrySearchResponse parentEntry;
    /**
     * Day the record is being shown on, set through setInclusiveDay; when present it overrides the
     * start date in getInclusiveDayOfMonth. It is not written to the Parcel, so a record rebuilt
     * from a Parcel has it null.
     */
    private Date mInclusiveDay;
    /**
     * Required by the Parcelable contract so Android can rebuild instances; createFromParcel
     * defers to the Parcel constructor and newArray supplies typed arrays of the requested size.
     */
    public static final Parcelable.Creator<CalendarView> CREATOR = new Parcelable.Creator<CalendarView>() {

        public CalendarView createFromParcel(Parcel in) {
            return new CalendarView(in);
        }

        public CalendarView[] newArray(int size) {
            return new CalendarView[size];
        }
    };

    /**
     * Used by Gson and by the copy helpers; every field starts at its Java default or initializer
     * value.
     */
    public CalendarView() {

    }

    /**
     * Reads the six parceled fields in exactly the order writeToParcel writes them. A Parcel
     * stores no field names, so reordering one side without the other shifts every later value.
     * Any non-zero int restores isAllDay as true. All other fields keep their defaults, for
     * example type is 0 and owner is null.
     */
    public CalendarView(Parcel in) {
        primaryKey = in.readInt();
        name = in.readString();
        startUtcString = in.readString();
        endUtcString = in.readString();
        isAllDay = in.readInt() != 0;
        dayOfMonth = in.readInt();
    }

    public EntryCustomStage getCaseStatus() {
        return caseStatus;
    }

    public void setCaseStatus(EntryCustomStage caseStatus) {
        this.caseStatus = caseStatus;
    }

    /**
     * Builds a small copy holding the fields writeToParcel sends plus mInclusiveDay. The Date
     * reference is shared rather than cloned, so changing that Date through either object changes
     * both.
     */
    public CalendarView createCopyForUpcomingEvents() {
        CalendarView view = new CalendarView();
        view.primaryKey = this.primaryKey;
        view.name = this.name;
        view.startUtcString = this.startUtcString;
        view.endUtcString = this.endUtcString;
        view.isAllDay = this.isAllDay;
        view.dayOfMonth = this.dayOfMonth;
        view.mInclusiveDay = this.mInclusiveDay;
        return view;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six fields in the fixed order the Parcel constructor reads; the boolean goes out as
     * the int 1 or 0 because the constructor decodes it as an int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(primaryKey);
        dest.writeString(name);
        dest.writeString(startUtcString);
        dest.writeString(endUtcString);
        dest.writeInt(isAllDay ? 1 : 0);
        dest.writeInt(dayOfMonth);
    }

    /**
     * Builds a Discussion from the key, name, HTML description and raw last-modified string, using
     * -1 as the owner id when no owner is set.
     */
    public Discussion extractDiscussion() {
        int ownerId = -1;
        if (owner != null) {
            ownerId = owner.getEntityID();
        }
        Discussion disc = new Discussion(primaryKey, name, descriptionHtml, ownerId, dateLastModified);
        return disc;
    }

    /**
     * Only the key and name go into the constructor; the record type is passed on separately as
     * the calendar data type.
     */
    public EntrySearchResponse extractEntry() {
        EntrySearchResponse entry = new EntrySearchResponse(primaryKey, name);
        entry.setCalendarDataType(type);
        return entry;
    }

    /**
     * Turns the record into a stream item according to its type, adding extra fields per branch. A
     * type matching no branch leaves the item null, and the method then returns null. Every item
     * that is built gets dateLastModifiedString as its date string.
     */
    public ActivityStreamItem extractActivityStreamItem() {
        String dateString = dateLastModifiedString;
        ActivityStreamItem activityStreamItem = null;

        if (type == ECalendarDataType.ToDo.getType()) {
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString);
        } else if (type == ECalendarDataType.Project.getType() || type == ECalendarDataType.Support_Case.getType()) {
            // Projects and support cases carry both description forms plus the priority;
            // discussion, note and message items in the next branch get the descriptions without a
            // priority.
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString, descriptionPlainReadOnly, descriptionHtml);
            activityStreamItem.setPriority(this.priority);
        } else if (type == ECalendarDataType.Discussion.getType() || type == ECalendarDataType.Notation.getType() || type == ECalendarDataType.Message.getType()) {
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString, descriptionPlainReadOnly, descriptionHtml);
        } else if (type == ECalendarDataType.Journal.getType()) {
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString);
            // The parent project name is added only when ancestor exists and its EntryID equals
            // entryIDParent. For example, an entryIDParent of 42 with ancestor EntryID 42 sets the
            // name, while an ancestor EntryID of 7 is ignored.
            activityStreamItem.setParentId(entryIDParent);
            if (ancestor != null && ancestor.getEntryID() == entryIDParent) {
                activityStreamItem.setParentProjectName(this.ancestor.getName());
            }
            // Client name and amount are set together, and only when relation exists; without it
            // the amount stays unset even if it is non-zero.
            if (relation != null) {
                activityStreamItem.setClientName(this.relation.getName());
                activityStreamItem.setAmount(amount);
            }
            // Journal times are parsed from startUtc and endUtc, while the Event branch below
            // parses startUtcString and endUtcString.
            activityStreamItem.setDateStart(DateTimeUtils2.serverToDate(startUtc));
            activityStreamItem.setDateEnd(DateTimeUtils2.serverToDate(endUtc));
        } else if (type == ECalendarDataType.Document.getType()) {
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString);
            // Document items carry the edit URL and the size value instead of any date range.
            activityStreamItem.setEditUrl(editUrl);
            activityStreamItem.setSize(size);
        } else if (type == ECalendarDataType.Event.getType()) {
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString);
            activityStreamItem.setDateStart(DateTimeUtils2.serverToDate(startUtcString));
            activityStreamItem.setDateEnd(DateTimeUtils2.serverToDate(endUtcString));
            activityStreamItem.setAllDay(isAllDay);
        } else if (type == ECalendarDataType.Disbursement.getType() || type == ECalendarDataType.Product.getType() || type == ECalendarDataType.Subscription.getType() || type == ECalendarDataType.Quote.getType() || type == ECalendarDataType.Invoice.getType()) {
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString);
            // Finance-type items follow the same relation rule as Journal items: they get a client
            // name and amount only when relation is present.
            if (relation != null) {
                activityStreamItem.setClientName(this.relation.getName());
                activityStreamItem.setAmount(amount);
            }
        } else if (type == ECalendarDataType.Lead.getType()) {
            activityStreamItem = new ActivityStreamItem(primaryKey, type, name, dateString);
            if (relation != null) {
                activityStreamItem.setClientName(this.relation.getName());
                // Leads report value, not amount, as the item amount.
                activityStreamItem.setAmount(value);
            }
        }

        // Runs after the branches so the owner id is set in one place for every built item; it is
        // skipped when no branch matched or when owner is null.
        if (activityStreamItem != null && owner != null) {
            activityStreamItem.setOwnerId(owner.getEntityID());
        }

        return activityStreamItem;
    }

    @Override
    public String toString() {
        // Produces for example "Site visit - 17"; a null name prints as the text null followed by
        // the key.
        return name + " - " + primaryKey;
    }

    public String get__type() {
        return __type;
    }

    public void set__type(String __type) {
        this.__type = __type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isEntryType() {
        return isEntryType;
    }

    public void setEntryType(boolean isEntryType) {
        this.isEntryType = isEntryType;
    }

    public int getCalendarID() {
        return calendarID;
    }

    public void setCalendarID(int calendarID) {
        this.calendarID = calendarID;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public List<Object> getMembers() {
        return members;
    }

    public void setMembers(List<Object> members) {
        this.members = members;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getEditUrl() {
        return editUrl;
    }

    public void setEditUrl(String editUrl) {
        this.editUrl = editUrl;
    }

    public int getEntryIDParent() {
        return entryIDParent;
    }

    public void setEntryIDParent(int entryIDParent) {
        this.entryIDParent = entryIDParent;
    }

    public int getNotationIDParent() {
        return notationIDParent;
    }

    public void setNotationIDParent(int notationIDParent) {
        this.notationIDParent = notationIDParent;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    public void setAllDay(boolean isAllDay) {
        this.isAllDay = isAllDay;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getDue() {
        return due;
    }

    /**
     * Parses dueUtcString, not due or dueUtc, through DateTimeUtils2.
     */
    public Date getDateDue() {
        return DateTimeUtils2.serverToDate(dueUtcString);
    }

    public void setDue(String due) {
        this.due = due;
    }

    /**
     * Tries dateLastModifiedString first and falls back to the plain dateLastModified string when
     * that parse gives null, so either server format can produce a date.
     */
    public Date getDateLastModified() {
        Date date = DateTimeUtils2.serverToDate(dateLastModifiedString);
        if (date == null) {
            date = DateTimeUtils2.serverToDate(dateLastModified);
        }
        return date;
    }

    public void setDateLastModified(String dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateCompleted() {
        return dateCompleted;
    }

    public void setDateCompleted(String dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public String getLastContact() {
        return lastContact;
    }

    public void setLastContact(String lastContact) {
        this.lastContact = lastContact;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isProgressInherited() {
        return isProgressInherited;
    }

    public void setProgressInherited(boolean isProgressInherited) {
        this.isProgressInherited = isProgressInherited;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getHierarchyId() {
        return hierarchyId;
    }

    public void setHierarchyId(String hierarchyId) {
        this.hierarchyId = hierarchyId;
    }

    public String getStartUtc() {
        return startUtc;
    }

    public void setStartUtc(String startUtc) {
        this.startUtc = startUtc;
    }

    public String getEndUtc() {
        return endUtc;
    }

    public void setEndUtc(String endUtc) {
        this.endUtc = endUtc;
    }

    public String getDueUtc() {
        return dueUtc;
    }

    public void setDueUtc(String dueUtc) {
        this.dueUtc = dueUtc;
    }

    public String getDateCompletedUtc() {
        return dateCompletedUtc;
    }

    public void setDateCompletedUtc(String dateCompletedUtc) {
        this.dateCompletedUtc = dateCompletedUtc;
    }

    public CalendarView getAncestor() {
        return ancestor;
    }

    public void setAncestor(CalendarView ancestor) {
        this.ancestor = ancestor;
    }

    public Object getLead() {
        return lead;
    }

    public void setLead(Object lead) {
        this.lead = lead;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getStartUtcString() {
        return startUtcString;
    }

    public void setStartUtcString(String startUtcString) {
        this.startUtcString = startUtcString;
    }

    public String getEndUtcString() {
        return endUtcString;
    }

    public void setEndUtcString(String endUtcString) {
        this.endUtcString = endUtcString;
    }

    public String getDueUtcString() {
        return dueUtcString;
    }

    public void setDueUtcString(String dueUtcString) {
        this.dueUtcString = dueUtcString;
    }

    public Object getDateCompletedUtcString() {
        return dateCompletedUtcString;
    }

    public void setDateCompletedUtcString(Object dateCompletedUtcString) {
        this.dateCompletedUtcString = dateCompletedUtcString;
    }

    public Object getLastContactUtcString() {
        return lastContactUtcString;
    }

    public void setLastContactUtcString(Object lastContactUtcString) {
        this.lastContactUtcString = lastContactUtcString;
    }

    public Object getEmailToInfoHtml() {
        return emailToInfoHtml;
    }

    public void setEmailToInfoHtml(Object emailToInfoHtml) {
        this.emailToInfoHtml = emailToInfoHtml;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    private String appendDomainToSource(String html, String hostUrl) {
        String match = "<img src=";
        int fromIndex = 0;
        int index = html.indexOf(match, fromIndex);
        if (index != -1) {
            StringBuilder builder = new StringBuilder();
            while (index != -1) {
                builder.append(html.substring(fromIndex, index + match.length() + 1))
                        .append(hostUrl);
                fromIndex = index + match.length() + 1;
                index = html.indexOf(match, fromIndex);
            }
            builder.append(html.substring(fromIndex, html.length()));
            html = builder.toString();
        }
        return html;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public DurationUnCropped getDurationUnCropped() {
        return durationUnCropped;
    }

    public void setDurationUnCropped(DurationUnCropped durationUnCropped) {
        this.durationUnCropped = durationUnCropped;
    }

    public int getActivityID() {
        return activityID;
    }

    public void setActivityID(int activityID) {
        this.activityID = activityID;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Entity getRelation() {
        return relation;
    }

    public void setRelation(Entity relation) {
        this.relation = relation;
    }

    public Entity getCompany() {
        return company;
    }

    public void setCompany(Entity company) {
        this.company = company;
    }

    public int getEntryFlags() {
        return entryFlags;
    }

    public void setEntryFlags(int entryFlags) {
        this.entryFlags = entryFlags;
    }

    public int getProjectFlags() {
        return projectFlags;
    }

    public void setProjectFlags(int projectFlags) {
        this.projectFlags = projectFlags;
    }

    public int getNotationFlags() {
        return notationFlags;
    }

    public void setNotationFlags(int notationFlags) {
        this.notationFlags = notationFlags;
    }

    public int getLeadFlags() {
        return leadFlags;
    }

    public void setLeadFlags(int leadFlags) {
        this.leadFlags = leadFlags;
    }

    public boolean isSpansForward() {
        return spansForward;
    }

    public void setSpansForward(boolean spansForward) {
        this.spansForward = spansForward;
    }

    public boolean isSpansBackwards() {
        return spansBackwards;
    }

    public void setSpansBackwards(boolean spansBackwards) {
        this.spansBackwards = spansBackwards;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Object getTriggers() {
        return triggers;
    }

    public void setTriggers(Object triggers) {
        this.triggers = triggers;
    }

    public String getEndUnCropped() {
        return endUnCropped;
    }

    public void setEndUnCropped(String endUnCropped) {
        this.endUnCropped = endUnCropped;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public int getPagedIndent() {
        return pagedIndent;
    }

    public void setPagedIndent(int pagedIndent) {
        this.pagedIndent = pagedIndent;
    }

    public int getOverlapCount() {
        return overlapCount;
    }

    public void setOverlapCount(int overlapCount) {
        this.overlapCount = overlapCount;
    }

    public int getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    public List<Object> getChildren() {
        return children;
    }

    public void setChildren(List<Object> children) {
        this.children = children;
    }

    public int getSupportCaseStatus() {
        return supportCaseStatus;
    }

    public void setSupportCaseStatus(int supportCaseStatus) {
        this.supportCaseStatus = supportCaseStatus;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean isUnread) {
        this.isUnread = isUnread;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    public Object getMailQueueData() {
        return mailQueueData;
    }

    public void setMailQueueData(Object mailQueueData) {
        this.mailQueueData = mailQueueData;
    }

    public String getrRule() {
        return rRule;
    }

    public void setrRule(String rRule) {
        this.rRule = rRule;
    }

    public List<RRulePeriod> getRecurringRulePeriods() {
        return rRulePeriods;
    }

    public void setrRulePeriods(List<RRulePeriod> rRulePeriods) {
        this.rRulePeriods = rRulePeriods;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getmIMEType() {
        return mIMEType;
    }

    public void setmIMEType(Object mIMEType) {
        this.mIMEType = mIMEType;
    }

    public Object getSizeString() {
        return sizeString;
    }

    public void setSizeString(Object sizeString) {
        this.sizeString = sizeString;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Object getGuid() {
        return guid;
    }

    public void setGuid(Object guid) {
        this.guid = guid;
    }

    public String getDescriptionPlainReadOnly() {
        return descriptionPlainReadOnly;
    }

    public void setDescriptionPlainReadOnly(String descriptionPlainReadOnly) {
        this.descriptionPlainReadOnly = descriptionPlainReadOnly;
    }

    public String getDateCreatedUtcString() {
        return dateCreatedUtcString;
    }

    public void setDateCreatedUtcString(String dateCreatedUtcString) {
        this.dateCreatedUtcString = dateCreatedUtcString;
    }

    public int getpSGApplied() {
        return pSGApplied;
    }

    public void setpSGApplied(int pSGApplied) {
        this.pSGApplied = pSGApplied;
    }

    public int getpSGInheritEntryID() {
        return pSGInheritEntryID;
    }

    public void setpSGInheritEntryID(int pSGInheritEntryID) {
        this.pSGInheritEntryID = pSGInheritEntryID;
    }

    public int getpSGStage() {
        return pSGStage;
    }

    public void setpSGStage(int pSGStage) {
        this.pSGStage = pSGStage;
    }

    public boolean isRestricted() {
        return isRestricted;
    }

    public void setRestricted(boolean isRestricted) {
        this.isRestricted = isRestricted;
    }

    public String getDateLastModifiedString() {
        return dateLastModifiedString;
    }

    public void setDateLastModifiedString(String dateLastModifiedString) {
        this.dateLastModifiedString = dateLastModifiedString;
    }

    public int getLeadId() {
        return leadId;
    }

    public void setLeadId(int leadId) {
        this.leadId = leadId;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public EntryCustomStage getProjectStage() {
        return projectStage;
    }

    public void setProjectStage(EntryCustomStage stage) {
        this.projectStage = stage;
    }

    public EntryCustomStage getPriorityObject() {
        return priorityObject;
    }

    public void setPriorityObject(EntryCustomStage priorityObject) {
        this.priorityObject = priorityObject;
    }

    public SparseArray<String> getSubProjs() {
        return subProjs;
    }

    public void setSubProjs(SparseArray<String> subProjs) {
        this.subProjs = subProjs;
    }

    public SparseArray<String> getSubTasks() {
        return subTasks;
    }

    public void setSubTasks(SparseArray<String> subTasks) {
        this.subTasks = subTasks;
    }

    public SparseArray<String> getSubDiscs() {
        return subDiscs;
    }

    public void setSubDiscs(SparseArray<String> subDiscs) {
        this.subDiscs = subDiscs;
    }

    public SparseArray<String> getSubDocs() {
        return subDocs;
    }

    public void setSubDocs(SparseArray<String> subDocs) {
        this.subDocs = subDocs;
    }

    /**
     * A concrete subclass keeps CalendarView as the type argument of its generic superclass, which
     * reflection-based parsers such as Gson can read to turn a JSON array into this list by class
     * alone.
     */
    public static class Results extends ArrayList<CalendarView> {
    }

    /**
     * Uses the same ECalendarDataType checks as extractActivityStreamItem, but gives each type its
     * own icon where the stream item groups several types into one branch. Any value matching no
     * check falls back to the projects icon, so the method never fails on an unexpected type.
     */
    public int getIconResId() {
        int resId;
        if (type == ECalendarDataType.ToDo.getType()) {
            resId = R.drawable.ic_tasks;
        } else if (type == ECalendarDataType.Project.getType()) {
            resId = R.drawable.ic_projects;
        } else if (type == ECalendarDataType.Support_Case.getType()) {
            resId = R.drawable.ic_cases;
        } else if (type == ECalendarDataType.Discussion.getType()) {
            resId = R.drawable.ic_discussions;
        } else if (type == ECalendarDataType.Notation.getType()) {
            resId = R.drawable.ic_notes;
        } else if (type == ECalendarDataType.Message.getType()) {
            resId = R.drawable.ic_email;
        } else if (type == ECalendarDataType.Journal.getType()) {
            resId = R.drawable.ic_timesheets;
        } else if (type == ECalendarDataType.Document.getType()) {
            resId = R.drawable.ic_attach;
        } else if (type == ECalendarDataType.Event.getType()) {
            resId = R.drawable.ic_events;
        } else if (type == ECalendarDataType.Disbursement.getType()) {
            resId = R.drawable.ic_expenses;
        } else if (type == ECalendarDataType.Product.getType()) {
            resId = R.drawable.ic_products;
        } else if (type == ECalendarDataType.Subscription.getType()) {
            resId = R.drawable.ic_subscription;
        } else if (type == ECalendarDataType.Quote.getType()) {
            resId = R.drawable.ic_quotes;
        } else if (type == ECalendarDataType.Invoice.getType()) {
            resId = R.drawable.ic_invoices;
        } else if (type == ECalendarDataType.Lead.getType()) {
            resId = R.drawable.ic_leads;
        } else {
            resId = R.drawable.ic_projects;
        }
        return resId;
    }

    public void setOwnerImage(Bitmap mBitmap) {
        this.ownerImageBitmap = mBitmap;
    }

    public Bitmap getOwnerImage() {
        return ownerImageBitmap;
    }

    public EntrySearchResponse getParentEntry() {
        return parentEntry;
    }

    public void setParentEntry(EntrySearchResponse parentEntry) {
        this.parentEntry = parentEntry;
    }

    public int getEntryID() {
        return EntryID;
    }

    public void setEntryID(int entryID) {
        EntryID = entryID;
    }

    /**
     * Returns a new record holding only key, name, type and EntryID; every other field is left at
     * its default, for example owner is null and isAllDay is false.
     */
    public CalendarView extractAttachTo() {
        CalendarView cView = new CalendarView();
        cView.setPrimaryKey(primaryKey);
        cView.setName(name);
        cView.setType(type);
        cView.setEntryID(EntryID);
        return cView;
    }

    /**
     * All-day records return the literal "All Day" without parsing the UTC strings; otherwise
     * DateTimeUtils2 formats start and end using the given Context.
     */
    public String getRangeString(Context context) {
        return isAllDay() ?
                "All Day" :
                DateTimeUtils2.formatRangeFromUtc(context, getStartUtcString(), getEndUtcString());
    }

    /**
     * Same all-day shortcut as getRangeString, but timed records go through the inclusive variant
     * of the range formatter.
     */
    public String getRangeStringInclusive(Context context) {
        return isAllDay() ?
                "All Day" :
                DateTimeUtils2.formatRangeFromUtcInclusive(context, getStartUtcString(), getEndUtcString());
    }

    /**
     * Parses startUtc with DateTimeUtils and checks today, then tomorrow, then yesterday, in that
     * order. Any other day falls through to the pattern d MMM yyyy hh:mm a, where hh is a 12-hour
     * clock and a adds the AM/PM marker, so a 14:30 start shows as 02:30 PM.
     */
    public String getDayRelativeToday() {
        Date date = DateTimeUtils.serverTimestampToDate(getStartUtc());
        String day;
        if (DateTimeUtils.isToday(date)) {
            day = "Today";
        } else if (DateTimeUtils.isTomorrow(date)) {
            day = "Tomorrow";
        } else if (DateTimeUtils.isYesterday(date)) {
            day = "Yesterday";
        } else {
            day = DateTimeUtils.dateToDisplayDateFormat(date, "d MMM yyyy hh:mm a");
        }

        return day;
    }

    /**
     * Returns the day of month of mInclusiveDay when it is set, and otherwise the start day taken
     * from startUtc; Calendar.DATE and DAY_OF_MONTH name the same field. Calendar.getInstance uses
     * the device's default time zone, so a 23:30 UTC start falls on the next day in zones east of
     * UTC.
     */
    public int getInclusiveDayOfMonth() {
        if (mInclusiveDay == null) {
            return getStartDayOfMonth();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mInclusiveDay);
        return calendar.get(Calendar.DATE);
    }

    /**
     * Returns -1 when DateTimeUtils yields null for startUtc, and callers of
     * getInclusiveDayOfMonth then receive that -1 as the day.
     */
    private int getStartDayOfMonth() {
        Date date = DateTimeUtils.serverTimestampToDate(startUtc);
        if (date == null) {
            return -1;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sets only the parceled dayOfMonth field; it does not change what getInclusiveDayOfMonth
     * returns.
     */
    public void setDayOfMonth(int day) {
        dayOfMonth = day;
    }

    /**
     * Stores the given reference without copying it, so later changes to that Date also move this
     * record's inclusive day.
     */
    public void setInclusiveDay(Date currentDate) {
        mInclusiveDay = currentDate;
    }

    public Date getInclusiveDay() {
        return mInclusiveDay;
    }

    /**
     * Compares for exact equality: 100 counts as complete, while 99 and 101 do not.
     */
    public boolean isComplete() {
        return percentComplete == PERCENT_COMPLETE_VALUE;
    }

}
