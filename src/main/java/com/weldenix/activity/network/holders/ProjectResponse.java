/*
 * Holds one project record as it is exchanged with the server, with JSON keys mapped through Gson
 * @SerializedName annotations and some fields kept only in memory on the client. Dates arrive as
 * server strings and become Date objects on request through DateTimeUtils2;
 * prepareForServerTransfer rewrites them into the save format before the object goes back out. Two
 * int bit sets, flags and projectFlags, are read and changed only through mask helpers. Only id,
 * name and descriptionHtml pass through a Parcel, and extractCalendarView copies a subset of the
 * fields into a new CalendarView.
 */
package com.weldenix.activity.network.holders;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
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
import com.weldenix.activity.util.DateTimeUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements ISearchType, so an instance can be handed to the request holders in this package
 * whose payload field is typed ISearchType, such as SetProjectRequestHolder.
 */
public class ProjectResponse implements Parcelable, ISearchType  {
    @SerializedName("EntryID")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("DescriptionHtml")
    public String descriptionHtml;

    @SerializedName("Members")
    public ArrayList<Entity> members;

    @SerializedName("Owner")
    public Entity owner;

    @SerializedName("Relation")
    public Entity relation;

    @SerializedName("EntryID_Parent")
    public int parentId;

    @SerializedName("DateLastModified")
    private String dateLastModified;

    @SerializedName("DateStart")
    private String dateStart;

    @SerializedName("DateEnd")
    private String dateEnd;

    @SerializedName("CommissionFlags")
    public int commissionFlags;

    private String DateStartString;

    @SerializedName("DateEndString")
    private String dateEndString;

    @SerializedName("EstDurationString")
    public String estDurationString;

    @SerializedName("Tags")
    public List<Tag> tags;

    @SerializedName("BillingMilestones")
    public List<BillingMilestone> billingMilestones;

    @SerializedName("BillingModel")
    public int billingModel;

    @SerializedName("Price")
    public float price;

    @SerializedName("EstCost")
    private float budget;

    @SerializedName("CommissionValue")
    public float commissionValue;

    @SerializedName("CommissionType")
    public int commissionType;

    /**
     * Created with every instance, including ones rebuilt from a Parcel, and no setter replaces
     * it, so getBitmapReferencePath never returns null.
     */
    @Exclude
    private SparseArray<PhotoChooserViewImpl> bitmapReferencePath = new SparseArray<>();

    @SerializedName("CustomFields")
    public List<CustomField> customFields;

    @SerializedName("DateLastModifiedString")
    private String dateLastModifiedString;

    /**
     * Starts at 16, so a new instance already has that bit set: isFlagSet(16) is true until
     * unsetFlag(16) is called or the field is overwritten.
     */
    @SerializedName("Flags")
    public int flags = 16;

    @SerializedName("Color")
    private String color;

    public int ActivityID_Default;

    public int Priority;

    /**
     * Also starts at 16 and is kept apart from flags, so changing one bit set never touches the
     * other.
     */
    @SerializedName("ProjectFlags")
    public int projectFlags = 16;

    public int getProgressOwnStageGroup() {
        return ProgressOwnStageGroup;
    }

    public void setProgressOwnStageGroup(int progressOwnStageGroup) {
        ProgressOwnStageGroup = progressOwnStageGroup;
    }

    public int getProgressStageGroup_Stage() {
        return ProgressStageGroup_Stage;
    }

    public void setProgressStageGroup_Stage(int progressStageGroup_Stage) {
        ProgressStageGroup_Stage = progressStageGroup_Stage;
    }

    public int getProgressChildrenStageGroup() {
        return ProgressChildrenStageGroup;
    }

    public void setProgressChildrenStageGroup(int progressChildrenStageGroup) {
        ProgressChildrenStageGroup = progressChildrenStageGroup;
    }

    public int ProgressOwnStageGroup;
    public int ProgressStageGroup_Stage;
    public int ProgressStageGroup_Applied;
    public int ProgressChildrenStageGroup;
    /**
     * isComplete compares this with exactly 100, so 99 or any value above 100 counts as not
     * complete.
     */
    public int PercentComplete;

    @Exclude
    private EntryCustomStage priorityObject;

    @Exclude
    private EntryCustomStage projectStage;

    public boolean Delete;

    public List<Tag> getTags() {
        return tags;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getCommissionValue() {
        return commissionValue;
    }

    public void setCommissionValue(float commissionValue) {
        this.commissionValue = commissionValue;
    }

    public int getCommissionType() {
        return commissionType;
    }

    public void setCommissionType(int commissionType) {
        this.commissionType = commissionType;
    }

    public int getBillingModel() {
        return billingModel;
    }

    public void setBillingModel(int billingModel) {
        this.billingModel = billingModel;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setActivityID_Default(int activityID_Default) {
        ActivityID_Default = activityID_Default;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Exclude
    private LeadResponse leadObject;

    @Exclude
    private EntrySearchResponse parentEntry;
    public int LeadID;

    public ProjectResponse() {
    }

    /**
     * Reads an int and then two strings, the same order writeToParcel writes them. Every other
     * field keeps its declared default, such as flags and projectFlags at 16 and the lists null.
     */
    public ProjectResponse(Parcel in) {
        id = in.readInt();
        name = in.readString();
        descriptionHtml = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescriptionHtml() {
        // A null description becomes an empty string, so getDescription can pass the result
        // straight to Html.fromHtml.
        if (descriptionHtml == null) {
            return "";
        } else {
            return descriptionHtml;
        }
    }

    public String getDescription() {
        // Strips markup by parsing the HTML and taking its text, for example "<b>Hi</b>" gives
        // "Hi"; with no description it returns an empty string.
        return Html.fromHtml(getDescriptionHtml()).toString();
    }

    public ArrayList<Entity> getMembers() {
        return members;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public void setRelation(Entity relation) {
        this.relation = relation;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public void setMembers(ArrayList<Entity> members) {
        this.members = members;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(String dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public Date getDateStart() {
        // Parses the raw dateStart string each time it is called, while getDateStartTimestamp
        // returns the same string unparsed.
        return DateTimeUtils2.serverToDate(dateStart);
    }

    public String getDateStartTimestamp() {
        return dateStart;
    }

    public String getDateStartString() {
        return DateStartString;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return DateTimeUtils2.serverToDate(dateEndString);
    }

    public String getDateEndTimestamp() {
        return dateEnd;
    }

    public String getDateEndString() {
        return dateEndString;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getEstDurationString() {
        return estDurationString;
    }

    public void setEstDurationString(String estDurationString) {
        this.estDurationString = estDurationString;
    }

    public int getCommissionFlags() {
        return commissionFlags;
    }

    public void setCommissionFlags(int commissionFlags) {
        this.commissionFlags = commissionFlags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public Entity getOwner() {
        return owner;
    }

    public Entity getRelation() {
        return relation;
    }

    public int getParentId() {
        return parentId;
    }

    public float getBudget() {
        return budget;
    }

    public void setBudget(float budget) {
        this.budget = budget;
    }

    public boolean isDelete() {
        return Delete;
    }

    public void setDelete(boolean delete) {
        Delete = delete;
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the Parcel constructor, and
     * uses newArray when it needs a typed array of them.
     */
    public static final Creator<ProjectResponse> CREATOR = new Creator<ProjectResponse>() {
        public ProjectResponse createFromParcel(Parcel in) {
            return new ProjectResponse(in);
        }

        public ProjectResponse[] newArray(int size) {
            return new ProjectResponse[size];
        }
    };


    @Override
    public int describeContents() {
        // Zero means the parceled data holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in the Parcel constructor; a field added here
        // has to be read there at the same position, or the values after it shift.
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(descriptionHtml);
    }

    public String toString() {
        // Gives, for example, "Alpha id- 7", or "null id- 7" when no name is set.
        return name + " id- " + id;
    }

    public int getProjectFlags() {
        return projectFlags;
    }

    public void setProjectFlags(int projectFlags) {
        this.projectFlags = projectFlags;
    }

    /**
     * Returns a new CalendarView on each call. Relation, priorityObject and projectStage are
     * passed as the same references, so changes made to those objects through the view also show
     * here. The type is always set to the Project calendar type.
     */
    public CalendarView extractCalendarView() {
        final CalendarView calendarView = new CalendarView();
        calendarView.setPrimaryKey(id);
        calendarView.setName(name);
        calendarView.setRelation(relation);
        calendarView.setDescriptionHtml(descriptionHtml);
        // TextUtils.isEmpty covers both null and "" and gives an empty plain text without calling
        // Html.fromHtml.
        calendarView.setDescriptionPlainReadOnly(TextUtils.isEmpty(descriptionHtml) ? "" : Html.fromHtml(descriptionHtml).toString());
        calendarView.setDateLastModified(dateLastModified);
        calendarView.setDateLastModifiedString(dateLastModified);
        calendarView.setDue(dateEnd);
        calendarView.setEndUtcString(dateEndString);
        calendarView.setPriority(Priority);
        calendarView.setpSGApplied(ProgressOwnStageGroup);
        calendarView.setpSGStage(ProgressStageGroup_Stage);
        calendarView.setType(ECalendarDataType.Project.getType());
        calendarView.setPercentComplete(PercentComplete);
        calendarView.setPriorityObject(priorityObject);
        calendarView.setProjectStage(projectStage);
        return calendarView;
    }

    public void setPriorityObject(final EntryCustomStage priorityObject) {
        this.priorityObject = priorityObject;
    }

    public EntryCustomStage getPriorityObject() {
        return priorityObject;
    }

    public void setProjectStage(final EntryCustomStage projectStage) {
        this.projectStage = projectStage;
    }

    public EntryCustomStage getProjectStage() {
        return projectStage;
    }

    public int getLeadID() {
        return LeadID;
    }

    public void setLeadID(final int leadID) {
        LeadID = leadID;
    }

    public void setLeadObject(LeadResponse leadObject) {
        this.leadObject = leadObject;
    }

    public LeadResponse getLeadObject() {
        return leadObject;
    }

    public EntrySearchResponse getParentEntry() {
        return parentEntry;
    }

    public void setParentEntry(EntrySearchResponse parentEntry) {
        this.parentEntry = parentEntry;
    }

    /**
     * Converts dateStart and dateEnd in place, so a second call feeds already converted values
     * back through convertToServerSaveFormat.
     */
    public void prepareForServerTransfer() {
        dateStart = DateTimeUtils.convertToServerSaveFormat(dateStart);
        dateEnd = DateTimeUtils.convertToServerSaveFormat(dateEnd);
        // Copies the converted values into the string fields, so each date is sent with the same
        // text under both of its JSON keys.
        DateStartString = dateStart;
        dateEndString = dateEnd;
        // After this, getDateLastModified returns null and a later extractCalendarView copies null
        // into both last modified fields of the view.
        dateLastModified = null;
    }

    public boolean isAssignedToAll() {
        // Runs the same test as isFlagSet with the AllEmployees mask from EEntryFlags.
        return (flags & EEntryFlags.AllEmployees.getType()) != 0;
    }

    public boolean isFlagSet(final int flag) {
        // True if any bit of the mask is set: with flags 16, isFlagSet(20) is true and
        // isFlagSet(4) is false.
        return (flags & flag) != 0;
    }

    public void setFlag(final int flag) {
        // OR adds the bits and leaves the rest alone: flags 16 with setFlag(4) gives 20, and
        // setting 4 again keeps 20.
        flags |= flag;
    }

    public void unsetFlag(final int flag) {
        // AND with the inverted mask clears only those bits: flags 20 with unsetFlag(16) gives 4,
        // and clearing a bit that is not set changes nothing.
        flags &= ~flag;
    }

    public boolean isProjectFlagSet(final int flag) {
        // The same mask test as isFlagSet, applied to projectFlags instead of flags.
        return (projectFlags & flag) != 0;
    }

    public void setProjectFlag(final int flag) {
        projectFlags |= flag;
    }

    public void unsetProjectFlag(final int flag) {
        projectFlags &= ~flag;
    }

    public String getDateLastModifiedString() {
        return dateLastModifiedString;
    }

    public void setDateLastModifiedString(String dateLastModifiedString) {
        this.dateLastModifiedString = dateLastModifiedString;
    }

    public boolean isComplete() {
        return PercentComplete == 100;
    }

    public String getColor() {
        // A null or empty color is replaced by white and stored back into the field, so this
        // getter changes the object and later calls return "#FFFFFF" as well.
        if (color == null || color.equalsIgnoreCase("")) {
            color = "#FFFFFF";
        }
        return color;
    }

    public int getColorInt() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; the white
        // default parses to 0xFFFFFFFF, which is -1 as an int.
        return Color.parseColor(getColor());
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public int getPriority() {
        return Priority;
    }

    public void setPriority(final int priority) {
        Priority = priority;
    }

    public int getActivityID_Default() {
        return ActivityID_Default;
    }

    public List<BillingMilestone> getBillingMilestones() {
        return billingMilestones;
    }

    public void setBillingMilestones(List<BillingMilestone> billingMilestones) {
        this.billingMilestones = billingMilestones;
    }

    public SparseArray<PhotoChooserViewImpl> getBitmapReferencePath() {
        // Returns the live array itself, so entries put into it by a caller stay in this object.
        return bitmapReferencePath;
    }

    public void setProgressStageGroupApplied(final int progressStageGroupApplied) {
        // ProgressStageGroup_Applied is a public field without a getter in this class, so readers
        // use the field directly.
        ProgressStageGroup_Applied = progressStageGroupApplied;
    }
}
