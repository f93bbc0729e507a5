/*
 * Carries one lead as exchanged with a server: ids, name, flags, dates kept as strings, related
 * entities, custom fields and tags, plus client-side objects such as the sales-process group,
 * stage, priority stage and photo chooser views. Only LeadID, Name and Flags cross a Parcel, so
 * every other field comes back at its default. prepareForServerTransfer rewrites the date strings
 * in place before sending, and extractEntry reduces the lead to an EntrySearchResponse. Equality
 * and hashing use LeadID only.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.network.holders.ISearchType;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class LeadResponse implements Parcelable, ISearchType
{

	public int LeadID;
	public String Name;
	/**
	 * Starts at 16 in every instance; the Parcel constructor then overwrites it with the stored
	 * value.
	 */
	public int Flags = 16;
	public int Type;

    public int ActivityID_Default;

	public int PercentComplete;
	public String DescriptionHtml;
	public String DateStart;
	public long StartUtcCompare;
	public long EndUtcCompare;
	public String EstDurationString;
	public int PercentCompleteWeight;
	public int Priority;
	public float Value;
	public boolean Delete;
	public Entity Relation;
	public ArrayList<Entity> Members;
	public String DateLastModified;
	//Probability
	public int ProbabilityPercent;
	
	public Entity Owner;
	
	//Sales Process
	public int SalesProcess;
    /**
     * The sales-process id as a plain int; it is not kept in step with mSalesProcessObject, so
     * setting one leaves the other as it was.
     */
    public int getSalesProcess() { return SalesProcess; }
    @Exclude
    private LeadStageGroup mSalesProcessObject;

    public void setSalesProcessObject(LeadStageGroup salesProcessObject) {
        this.mSalesProcessObject = salesProcessObject;
    }

    /**
     * setStageObject and setmStageObject write this same field, and both getters read it.
     */
    public EntryCustomStage getStageObject() {
        return mStageObject;
    }

    public void setStageObject(EntryCustomStage stageObject) {
        mStageObject = stageObject;
    }

    @Exclude
    private EntryCustomStage mStageObject;

	
	//Stage
	private int Status;
	
	//Subs
	@Exclude
	private SparseArray<String> subDiscs;

    /**
     * subDiscs and subDocs start null and change only through their setters.
     */
    public SparseArray<String> getSubDiscs() { return subDiscs; }

    public void setSubDiscs(SparseArray<String> subDiscs) { this.subDiscs = subDiscs; }
	@Exclude
	private SparseArray<String> subDocs;

    public SparseArray<String> getSubDocs() { return subDocs; }

    public void setSubDocs(SparseArray<String> subDocs) { this.subDocs = subDocs; }

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Only these three fields are parcelled, read back in the same order by the Parcel
		// constructor; Relation, Members, dates, Value and the rest are lost across a Parcel.
		parcel.writeInt(LeadID);
		parcel.writeString(Name);
		parcel.writeInt(Flags);
	}
	
	/**
	 * Unlike the no-argument constructor, this leaves DescriptionHtml null; bitmapReferencePath
	 * still starts as an empty SparseArray because field initializers run for every constructor.
	 */
	public LeadResponse(Parcel parcel)
	{
		LeadID = parcel.readInt();
		Name = parcel.readString();
		Flags = parcel.readInt();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public String toString()
	{
		return Name + ": " + LeadID;
	}

    public int getLeadID()
    {
        return LeadID;
    }

    public String getName()
    {
        return Name;
    }
	
	/**
	 * True for both a null and an empty Name, since TextUtils.isEmpty treats them alike.
	 */
	public boolean isUnnamed()
	{
		return TextUtils.isEmpty(Name);
	}
	
	/**
	 * Returns a fixed label for any lead; getUnnamedLabel gives the longer form that adds the
	 * Relation name.
	 */
	public String getUnnamedString()
	{
		return "Unnamed Lead";
	}

	public float getValue()
	{
		return Value;
	}
	
	/**
	 * Two leads are equal when their LeadID matches, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o)
    {
		if(o == null)
			return false;
		
		if(!(o instanceof LeadResponse))
			return false;
		
		LeadResponse pr = (LeadResponse)o;
		
		if(this.LeadID == pr.LeadID)
			return true;
		
    	return false;
    }
	
	/**
	 * The hash is the LeadID, matching equals.
	 */
	@Override
	public int hashCode()
	{
		return LeadID;
	}
	
	public static final Parcelable.Creator<LeadResponse> CREATOR = new Parcelable.Creator<LeadResponse>()
	{
		@Override
		public LeadResponse createFromParcel(Parcel parcel)
		{
			return new LeadResponse(parcel);
		}

		@Override
		public LeadResponse[] newArray(int size)
		{
			return new LeadResponse[size];
		}
	};
	
	/**
	 * The result gets only LeadID and Name through the two-argument constructor, so its Flags is 0
	 * rather than this lead's Flags and its getResIcon returns -1.
	 */
	public EntrySearchResponse extractEntry()
	{
		return new EntrySearchResponse(LeadID, Name);
	}

    public Entity getOwner()
    {
        return Owner;
    }

    public void setOwner(Entity owner)
    {
        Owner = owner;
    }

    public void setLeadID(int leadID)
    {
        LeadID = leadID;
    }

    public void setName(String name)
    {
        Name = name;
    }

    public int getFlags()
    {
        return Flags;
    }

    public void setFlags(int flags)
    {
        Flags = flags;
    }

    public int getType()
    {
        return Type;
    }

    public void setType(int type)
    {
        Type = type;
    }

    public int getActivityID_Default()
    {
        return ActivityID_Default;
    }

    public void setActivityID_Default(int activityID_Default)
    {
        ActivityID_Default = activityID_Default;
    }

    public int getPercentComplete()
    {
        return PercentComplete;
    }

    public void setPercentComplete(int percentComplete)
    {
        PercentComplete = percentComplete;
    }

    public String getDescriptionHtml()
    {
        return DescriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml)
    {
        DescriptionHtml = descriptionHtml;
    }

    public String getDateStart()
    {
        return DateStart;
    }

    public void setDateStart(String dateStart)
    {
        DateStart = dateStart;
    }

    public long getStartUtcCompare()
    {
        return StartUtcCompare;
    }

    public void setStartUtcCompare(long startUtcCompare)
    {
        StartUtcCompare = startUtcCompare;
    }

    public long getEndUtcCompare()
    {
        return EndUtcCompare;
    }

    public void setEndUtcCompare(long endUtcCompare)
    {
        EndUtcCompare = endUtcCompare;
    }

    public String getEstDurationString()
    {
        return EstDurationString;
    }

    public void setEstDurationString(String estDurationString)
    {
        EstDurationString = estDurationString;
    }

    public int getPercentCompleteWeight()
    {
        return PercentCompleteWeight;
    }

    public void setPercentCompleteWeight(int percentCompleteWeight)
    {
        PercentCompleteWeight = percentCompleteWeight;
    }

    public int getPriority()
    {
        return Priority;
    }

    public void setPriority(int priority)
    {
        Priority = priority;
    }

    public void setValue(float value)
    {
        Value = value;
    }

    public boolean isDelete()
    {
        return Delete;
    }

    public void setDelete(boolean delete)
    {
        Delete = delete;
    }

    public Entity getRelation()
    {
        return Relation;
    }

    public void setRelation(Entity relation)
    {
        Relation = relation;
    }

    public ArrayList<Entity> getMembers()
    {
        return Members;
    }

    public void setMembers(ArrayList<Entity> members)
    {
        Members = members;
    }

    public static Parcelable.Creator<LeadResponse> getCreator()
    {
        return CREATOR;
    }

    public String getDateLastModified()
    {
        return DateLastModified;
    }

    public void setDateLastModified(String dateLastModified)
    {
        DateLastModified = dateLastModified;
    }

    public int getProbabilityPercent()
    {
        return ProbabilityPercent;
    }

    public void setProbabilityPercent(int probabilityPercent)
    {
        ProbabilityPercent = probabilityPercent;
    }

    /**
     * Stays null until set; no constructor fills it.
     */
    public List<CustomField> CustomFields;
    public List<CustomField> getCustomFields()
    {
        return CustomFields;
    }
    public void setCustomFields(List<CustomField> customFields) { CustomFields = customFields; }


    /**
     * Mutates this object: the five date strings go through
     * DateTimeUtils.convertToServerSaveFormat, then DateCreated and DateLastModified are set to
     * null, so DateLastModified ends null whatever its conversion gave. DateCreatedUtcString is
     * left alone, so getDateCreated can still return a value afterwards.
     */
    public void prepareForServerTransfer()
    {
        DateAssigned = DateTimeUtils.convertToServerSaveFormat(DateAssigned);
        DateStart = DateTimeUtils.convertToServerSaveFormat(DateStart);
        DateLastModified = DateTimeUtils.convertToServerSaveFormat(DateLastModified);
        EstimatedDeliveryDate = DateTimeUtils.convertToServerSaveFormat(EstimatedDeliveryDate);
        EstimatedMaturityDate = DateTimeUtils.convertToServerSaveFormat(EstimatedMaturityDate);

        DateCreated = null;
        DateLastModified = null;
    }
	
    /**
     * Gives a new lead a non-null, empty description; every other field keeps its default, Flags
     * at 16.
     */
    public LeadResponse()
	{
		DescriptionHtml = "";
	}

    public String getDateAssigned()
    {
        return DateAssigned;
    }

    public void setDateAssigned(String dateAssigned)
    {
        DateAssigned = dateAssigned;
    }

    public void setSalesProcess(int salesProcess)
    {
        SalesProcess = salesProcess;
    }

    public List<Tag> getTags()
    {
        return Tags;
    }

    public void setTags(List<Tag> tags)
    {
        Tags = tags;
    }

    /**
     * This getter and getSalesProcessObject read the same field, and setSalesProcessObject and
     * setmSalesProcessObject both write it.
     */
    public LeadStageGroup getmSalesProcessObject()
    {
        return mSalesProcessObject;
    }

    public LeadStageGroup getSalesProcessObject()
    {
        return mSalesProcessObject;
    }

    public void setmSalesProcessObject(LeadStageGroup mSalesProcessObject)
    {
        this.mSalesProcessObject = mSalesProcessObject;
    }

    public EntryCustomStage getmStageObject()
    {
        return mStageObject;
    }

    public void setmStageObject(EntryCustomStage mStageObject)
    {
        this.mStageObject = mStageObject;
    }

    /**
     * Prefers DateCreatedUtcString when it is non-empty and falls back to DateCreated, so with
     * both null the result is null.
     */
    public String getDateCreated()
    {
        return (!TextUtils.isEmpty(DateCreatedUtcString)
                ? DateCreatedUtcString : DateCreated);
    }

    public void setDateCreated(String dateCreated)
    {
        DateCreated = dateCreated;
    }

    public ArrayList<Entity> getContacts()
    {
        return Contacts;
    }

    public void setContacts(ArrayList<Entity> contacts)
    {
        Contacts = contacts;
    }

    public Entity getReferrer()
    {
        return Referrer;
    }

    public void setReferrer(Entity referrer)
    {
        Referrer = referrer;
    }

    public String getSource()
    {
        return Source;
    }

    public void setSource(String source)
    {
        Source = source;
    }

    public String getEstimatedMaturityDate()
    {
        return EstimatedMaturityDate;
    }

    public void setEstimatedMaturityDate(String estimatedMaturityDate)
    {
        EstimatedMaturityDate = estimatedMaturityDate;
    }

    public String getEstimatedDeliveryDate()
    {
        return EstimatedDeliveryDate;
    }

    public void setEstimatedDeliveryDate(String estimatedDeliveryDate)
    {
        EstimatedDeliveryDate = estimatedDeliveryDate;
    }

    public int getStatus()
    {
        return Status;
    }

    public void setStatus(int status)
    {
        Status = status;
    }

    /**
     * With a Relation the label is "Unnamed Lead - " followed by its name; with a null Relation it
     * stays "Unnamed Lead - " with the trailing dash.
     */
    public String getUnnamedLabel()
    {
        StringBuilder sb = new StringBuilder("Unnamed Lead");
        sb.append(" - ");

        if(Relation != null)
            sb.append(Relation.getName());

        return sb.toString();
    }

    	//Entity
	public ArrayList<Entity> Contacts;

	public String DateCreatedUtcString;
	public String DateCreated;
	public String DateLastModifiedUtcString;

	//Dates
	public String DateAssigned;
	public String EstimatedDeliveryDate;
	public String EstimatedMaturityDate;
	public List<Tag> Tags;

	//Entity
	public Entity Referrer;
	public String Source;


    @Exclude
    private EntryCustomStage mPriorityObject;

    public void setPriorityObject(EntryCustomStage priorityObject) {
        mPriorityObject = priorityObject;
    }

    public EntryCustomStage getPriorityObject() {
        return mPriorityObject;
    }

    //Photo chooser views keyed by position
    @Exclude
    private SparseArray<PhotoChooserViewImpl> bitmapReferencePath = new SparseArray<PhotoChooserViewImpl>();

    /**
     * Starts as an empty SparseArray rather than null for every instance, but the setter may
     * replace it with any value, including null.
     */
    public SparseArray<PhotoChooserViewImpl> getBitmapReferencePath() {
        return bitmapReferencePath;
    }

    public void setBitmapReferencePath(SparseArray<PhotoChooserViewImpl> bitmapReferencePath) {
        this.bitmapReferencePath = bitmapReferencePath;
    }
}
