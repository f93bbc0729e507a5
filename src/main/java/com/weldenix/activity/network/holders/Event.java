/*
 * Holds one calendar entry as fields whose names, or @SerializedName keys, match the server's
 * JSON, plus client-side objects such as the lead, parent entry, priority and project stage. Data
 * leaves it by three paths. extractCalendarView copies display fields into a new CalendarView.
 * writeToParcel and the Parcel constructor carry twelve of the fields between Android components.
 * prepareForServerTransfer rewrites the dates into the server save format. Flags is one bitmask
 * shared by the assign-to-all and the generic flag helpers, and setParentEntry keeps
 * EntryID_Parent in step with parentEntry.
 */
package com.weldenix.activity.network.holders;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntryCustomStage;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class Event implements Parcelable, ISearchType {
	public static final int TYPE_TODO=0, TYPE_JOURNAL=1, TYPE_EVENT=2;
	
	public int CalendarID;
    public int ActivityID;
    public int Activity;
    public int ActivityID_Default;
    /**
     * Stored in the lowercase field duration but read and written under the JSON key "Duration".
     */
    @SerializedName("Duration")
    public Duration duration;
    public ArrayList<Entity> Attendees;
    public String DateCreated;
    public boolean Delete = false;
    public String DescriptionHtml="";
    public int Priority;
    public int EntryID;
    public String Name="";
    public int ProgressStageGroup_Applied;
    public int ProgressStageGroup_Stage;
    public Entity Owner;
    public Entity Relation;
    public int LeadID;
    public String Location;
    public String DateStart;
    public String DateEnd;
    public String DateDue;
    public String DateLastModified;
    public String DateLastModifiedString;
    public List<Tag> Tags;
    public String OffsetsRule;
	public List<CustomField> CustomFields;
	/**
	 * Bitmask of entry flags; isAssignedToAll, setAssignedToAll, isFlagSet, setFlag and unsetFlag
	 * all read or change this one int, so they can touch the same bits.
	 */
	public int Flags;
	public int EntryID_Parent;
	public int EventType;
	@Exclude
	private LeadResponse leadObject;
	@Exclude
	private EntrySearchResponse parentEntry;
	@Exclude
	private EntryCustomStage priorityObject;
	@Exclude
	private EntryCustomStage projectStage;
	private int CommissionType;
	private int CommissionValue;
	private int IntervalType;
	private int FrequencyEndType;
	private int FrequencyInterval;
	private int MaxOccurances;
    /**
     * String copies of the dates: prepareForServerTransfer fills the Created, Due, Start and End
     * copies from the converted dates, and extractCalendarView passes Start, End and Due on as UTC
     * strings.
     */
    public  String DateCreatedString;
    public  String DateDueString;
    public  String DateStartString;
    public  String DateEndString;
	private long EstDurationTicks;
	private int PercentComplete;
	/**
	 * The all-day state used by isAllDay and extractCalendarView is the inverse of this flag.
	 */
	@SerializedName("HasTimeComponent")
	private boolean HasTimeComponent;
	@SerializedName("Offsets")
	private Offset[] Offsets;	
	@SerializedName("EstDuration")
	public Duration EstDuration;
    @Exclude
    private String activityName;
    /**
     * Starts as an empty SparseArray, so the getter returns non-null unless null is set; it is not
     * written to the parcel.
     */
    @Exclude
    private SparseArray<PhotoChooserViewImpl> bitmapReferencePath = new SparseArray<>();

    /**
     * Candidate values for IntervalType.
     */
    public static final int INTERVAL_TYPE_NONE = 0; // non-recurring
    public static final int INTERVAL_TYPE_DAILY = 1;
    public static final int INTERVAL_TYPE_WEEKLY = 2;
    public static final int INTERVAL_TYPE_MONTHLY = 3;
    public static final int INTERVAL_TYPE_YEARLY = 4;

    /**
     * Required by Parcelable; createFromParcel rebuilds an Event through the Parcel constructor.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public Event() {
        Name = "";
        DescriptionHtml = "";
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone shifts every later
     * read. Fields outside the twelve keep their initial values, so DescriptionHtml comes back as
     * "" and Tags, Attendees, DateEnd and the date strings come back null.
     */
    public Event(Parcel in) {
    	EntryID = in.readInt();
    	Name = in.readString();
    	duration = in.readParcelable(Duration.class.getClassLoader());
        Activity = in.readInt();
        parentEntry = in.readParcelable(EntrySearchResponse.class.getClassLoader());
        Relation = in.readParcelable(Entity.class.getClassLoader());
        Owner = in.readParcelable(Entity.class.getClassLoader());
        DateStart = in.readString();
        EntryID_Parent = in.readInt();
        EventType = in.readInt();
        CalendarID = in.readInt();
        Flags = in.readInt();
    }

    /**
     * Builds a new CalendarView from this entry, storing the caller's type as given. The
     * description goes in both as HTML and as plain text, and the UTC setters get the *String date
     * fields, which stay null unless the server or prepareForServerTransfer has filled them.
     */
    public CalendarView extractCalendarView(int type){
        CalendarView calendarView = new CalendarView();
        calendarView.setPrimaryKey(EntryID);
        calendarView.setName(this.Name);
        calendarView.setRelation(this.Relation);
        calendarView.setDescriptionHtml(this.DescriptionHtml);
        String plainDescription = "";
        // Html.fromHtml is skipped for null or empty HTML, leaving the plain text as ""; otherwise
        // the tags are stripped, so "<b>Hi</b>" becomes "Hi".
        if(!TextUtils.isEmpty(DescriptionHtml))
            plainDescription = Html.fromHtml(this.DescriptionHtml).toString();
        calendarView.setDescriptionPlainReadOnly(plainDescription);
        calendarView.setDateLastModified(DateLastModified);
        calendarView.setDateLastModifiedString(DateLastModifiedString);
        calendarView.setStartUtcString(DateStartString);
        calendarView.setEndUtcString(DateEndString);
        calendarView.setDueUtcString(DateDueString);
        calendarView.setDue(DateDue);
        calendarView.setPriority(Priority);
        calendarView.setpSGApplied(ProgressStageGroup_Applied);
        calendarView.setpSGStage(ProgressStageGroup_Stage);
        calendarView.setParentEntry(parentEntry);
        calendarView.setDuration(duration);
        calendarView.setType(type);
        calendarView.setPercentComplete(PercentComplete);
        // Inverted because the view stores all-day while this entry stores whether a time is
        // present, the same inversion isAllDay uses.
        calendarView.setAllDay(!HasTimeComponent);
        calendarView.setPriorityObject(this.priorityObject);
        calendarView.setProjectStage(projectStage);
        calendarView.setActivityName(activityName);
        return calendarView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes twelve fields in a fixed order that the Parcel constructor reads back;
        // writeParcelable records a null for any nested object that is absent, so those may be
        // null.
        parcel.writeInt(EntryID);
        parcel.writeString(Name);
        parcel.writeParcelable(duration, flags);
        parcel.writeInt(Activity);
        parcel.writeParcelable(parentEntry, flags);
        parcel.writeParcelable(Relation, flags);
        parcel.writeParcelable(Owner, flags);
        parcel.writeString(DateStart);        
        parcel.writeInt(EntryID_Parent);
        parcel.writeInt(EventType);
        parcel.writeInt(CalendarID);
        parcel.writeInt(Flags);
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


    public int getEventType() {
        return EventType;
    }

    public void setEventType(int eventType) {
        EventType = eventType;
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

    public ArrayList<Entity> getAttendees() {
        return Attendees;
    }

    public void setAttendees(ArrayList<Entity> attendees) {
        Attendees = attendees;
    }

    public String getDateStart() {
        return DateStart;
    }

    public void setDateStart(String dateStart) {
        DateStart = dateStart;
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

    public int getCalendarID() {
        return CalendarID;
    }

    public void setCalendarID(int calendarID) {
        CalendarID = calendarID;
    }

    public int getActivityID() {
        return ActivityID;
    }

    public void setActivityID(int activityID) {
        ActivityID = activityID;
    }

    public int getActivity() {
        return Activity;
    }

    public void setActivity(int activity) {
        Activity = activity;
    }

    public int getActivityID_Default() {
        return ActivityID_Default;
    }

    public void setActivityID_Default(int activityID_Default) {
        ActivityID_Default = activityID_Default;
    }
    
    public int getPriority() {
        return Priority;
    }

    public void setPriority(int priority) {
        Priority = priority;
    }

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	public String getDescriptionHtml() {
		return DescriptionHtml;
	}

	public void setDescriptionHtml(String descriptionHtml) {
		DescriptionHtml = descriptionHtml;
	}

	public int getProgressStageGroup_Applied() {
		return ProgressStageGroup_Applied;
	}

	public void setProgressStageGroup_Applied(int progressStageGroup_Applied) {
		ProgressStageGroup_Applied = progressStageGroup_Applied;
	}

	public int getProgressStageGroup_Stage() {
		return ProgressStageGroup_Stage;
	}

	public void setProgressStageGroup_Stage(int progressStageGroup_Stage) {
		ProgressStageGroup_Stage = progressStageGroup_Stage;
	}

	public boolean isDelete() {
		return Delete;
	}

	public void setDelete(boolean delete) {
		Delete = delete;
	}

	public static Creator<Event> getCreator() {
		return CREATOR;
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

	public String getDateCreated() {
		return DateCreated;
	}

	public void setDateCreated(String dateCreated) {
		DateCreated = dateCreated;
	}

	public String getLocation() {
		return Location;
	}

	public void setLocation(String location) {
		Location = location;
	}

	public String getOffsetsRule() {
		return OffsetsRule;
	}
	
	public void setOffsetsRule(String offsetsRule) {
		OffsetsRule = offsetsRule;
	}
	
	public String getRecurrenceValue()
	{
		String recurrenceRule = "";		
		if(!TextUtils.isEmpty(OffsetsRule))
		{
			// The +5 steps past "FREQ=". The rule must hold FREQ= followed by a value that ends in
			// ';', because with no ';' endIndex is -1 and substring throws.
			int startIndex = OffsetsRule.indexOf("FREQ=")+5;
			int endIndex = OffsetsRule.indexOf(";",startIndex);			
			recurrenceRule = OffsetsRule.substring(startIndex,endIndex);
			// Title-cases the value. For "FREQ=WEEKLY;INTERVAL=1" the start is 5, the end is 11
			// and the substring is "WEEKLY", giving "Weekly"; a null or empty rule returns "".
			recurrenceRule = recurrenceRule.substring(0,1).toUpperCase()+recurrenceRule.substring(1).toLowerCase();
		}		
		return recurrenceRule;
	}

	public List<CustomField> getCustomFields() {
		return CustomFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		CustomFields = customFields;
	}

    public void setLeadObject(LeadResponse leadObject) {
        this.leadObject = leadObject;
    }

    public LeadResponse getLeadObject() {
        return this.leadObject;
    }

    public void setParentEntry(EntrySearchResponse entrySearchResponse) {
        this.parentEntry = entrySearchResponse;
        // Keeps the numeric EntryID_Parent matching the object; passing null clears the object and
        // sets the ID to 0.
        this.EntryID_Parent = entrySearchResponse != null ? entrySearchResponse.getEntryID() : 0;
    }

    public EntrySearchResponse getParentEntry() {
        return parentEntry;
    }

	public void setPriorityObject(EntryCustomStage priorityObject){
		this.priorityObject = priorityObject;
	}

	public EntryCustomStage getPriorityObject(){
		return this.priorityObject;
	}

	public void setProjectStage(EntryCustomStage projectStage){
		this.projectStage = projectStage;
	}

	public EntryCustomStage getProjectStage(){
		return this.projectStage;
	}

    /**
     * Converts the five raw dates to the server save format in place, then copies four of the
     * converted values into their *String fields. The conversion must come first so the copies
     * hold the new format; DateLastModifiedString is not touched.
     */
    public void prepareForServerTransfer() {
        this.DateStart = DateTimeUtils.convertToServerSaveFormat(DateStart);
        this.DateEnd = DateTimeUtils.convertToServerSaveFormat(DateEnd);
        this.DateDue = DateTimeUtils.convertToServerSaveFormat(DateDue);
        this.DateCreated = DateTimeUtils.convertToServerSaveFormat(DateCreated);
        this.DateLastModified = DateTimeUtils.convertToServerSaveFormat(DateLastModified);
        this.DateCreatedString = DateCreated;
        this.DateEndString = DateEnd;
        this.DateStartString = DateStart;
        this.DateDueString = DateDue;
        // EstDuration is cleared to null here, while EstDurationTicks keeps its value.
        this.EstDuration=null;
    }
    
    @Override
    public String toString() {    	        	    	    
    	// Joins Name and ID with a space, e.g. "Site visit 42"; a null Name prints as "null".
    	return this.Name + " " + this.EntryID;
    }

	public int getCommissionType() {
		return CommissionType;
	}

	public void setCommissionType(int commissionType) {
		CommissionType = commissionType;
	}

	public int getCommissionValue() {
		return CommissionValue;
	}

	public void setCommissionValue(int commissionValue) {
		CommissionValue = commissionValue;
	}

	public int getIntervalType() {
		return IntervalType;
	}

	public void setIntervalType(int intervalType) {
		IntervalType = intervalType;
	}

	public int getMaxOccurances() {
		return MaxOccurances;
	}

	public void setMaxOccurances(int maxOccurances) {
		MaxOccurances = maxOccurances;
	}


	public boolean isAllDay()
	{
		return !this.HasTimeComponent;
	}

	public String getDateCreatedString() {
		return DateCreatedString;
	}

	public void setDateCreatedString(String dateCreatedString) {
		DateCreatedString = dateCreatedString;
	}

	public String getDateDueString() {
		return DateDueString;
	}

	public void setDateDueString(String dateDueString) {
		DateDueString = dateDueString;
	}

	public String getDateStartString() {
		return DateStartString;
	}

	public void setDateStartString(String dateStartString) {
		DateStartString = dateStartString;
	}

	public String getDateEndString() {
		return DateEndString;
	}

	public void setDateEndString(String dateEndString) {
		DateEndString = dateEndString;
	}

	/**
	 * Tests only the EEntryFlags.AllEmployees bit within Flags.
	 */
	public boolean isAssignedToAll(){
		return (Flags & EEntryFlags.AllEmployees.getType()) != 0;
	}	

	public void setAssignedToAll(boolean assignToAll){
		// Sets or clears only that bit and leaves the other flags as they were.
		if(assignToAll)
			Flags |= EEntryFlags.AllEmployees.getType();
		else
			Flags &= ~EEntryFlags.AllEmployees.getType();
	}

	/**
	 * With Flags = 5, isFlagSet(4) is true and isFlagSet(2) is false; a mask of several bits
	 * returns true if any one of them is set.
	 */
	public boolean isFlagSet(int flag){
		return (this.Flags & flag) != 0;
	}

	/**
	 * ORs the bits in, so Flags 5 with setFlag(2) becomes 7.
	 */
	public void setFlag(int flag) {
		this.Flags |= flag;
	}

	/**
	 * Clears the given bits, so Flags 7 with unsetFlag(4) becomes 3.
	 */
	public void unsetFlag(int flag) {
		this.Flags &= ~flag;
	}

	public int getPercentComplete() {
		return PercentComplete;
	}

	public void setPercentComplete(int percentComplete) {
		PercentComplete = percentComplete;
	}

	public Duration getEstDuration() {
		return EstDuration;
	}

	public void setEstDuration(Duration duration) {
		this.EstDuration = duration;
	}

	public long getEstDurationTicks() {
		return EstDurationTicks;
	}

	public void setEstDurationTicks(long estDuration) {
		EstDurationTicks = estDuration;
	}

	public int getFrequencyInterval() {
		return FrequencyInterval;
	}
	public void setFrequencyInterval(int frequencyInterval) {
		FrequencyInterval = frequencyInterval;
	}

	public Offset[] getOffsets() {
		return Offsets;
	}

	public void setOffsets(Offset[] offsets) {
		Offsets = offsets;
	}

	public boolean isHasTimeComponent() {
		return HasTimeComponent;
	}

	public void setHasTimeComponent(boolean hasTimeComponent) {
		HasTimeComponent = hasTimeComponent;
	}

	public int getFrequencyEndType() {
		return FrequencyEndType;
	}

	public void setFrequencyEndType(int frequencyEndType) {
		FrequencyEndType = frequencyEndType;
	}

    public void setActivityName(String name){
        this.activityName =name;
    }

    public String getActivityName(){
        return this.activityName;
    }

    /**
     * Returns the field itself, so changes a caller makes to the array show up in this Event.
     */
    public SparseArray<PhotoChooserViewImpl> getBitmapReferencePath() {
        return bitmapReferencePath;
    }

    public void setBitmapReferencePath(SparseArray<PhotoChooserViewImpl> bitmapReferencePath) {
        this.bitmapReferencePath = bitmapReferencePath;
    }
}
