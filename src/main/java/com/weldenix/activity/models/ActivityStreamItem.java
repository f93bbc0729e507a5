/*
 * Holds one entry of an activity stream: an id, a numeric type, a name, a last-modified date
 * parsed from a server string, and optional extras such as start/end dates, amount, size, owner,
 * client and parent project. Both constructors end by calling initUIValues, which maps the type to
 * a display label plus layout, color and icon resource ids that the getters then expose. Display
 * helpers format the start/end times, the duration and the file size; the time helpers return an
 * empty string when a date is missing. Equality and hashing rest on id alone.
 */
package com.weldenix.activity.models;

import android.graphics.Bitmap;

import com.weldenix.activity.R;
import com.weldenix.activity.util.DateTimeUtils;
import com.weldenix.activity.util.DateTimeUtils2;

import java.util.ArrayList;
import java.util.Date;

public class ActivityStreamItem {


    public void setEditUrl(String editUrl) {
        this.editUrl = editUrl;
    }

    public String getEditUrl(){
        return editUrl;
    }

    /**
     * Short form for entries without a description; description and descriptionHtml stay null.
     */
    public ActivityStreamItem(int id,
                              int type,
                              String name,
                              String lastModifiedDateField) {

        this.id = id;
        this.type = type;
        this.name = name;
        // The server string is converted by DateTimeUtils2.serverToDate and stored as returned, so
        // what a malformed string yields depends on that helper.
        this.dateLastModified = DateTimeUtils2.serverToDate(lastModifiedDateField);

        // Must run after type is assigned, because the label and resource ids are chosen from it.
        initUIValues();
    }
    public ActivityStreamItem(int id,
                              int type,
                              String name,
                              String lastModifiedDateField,
                              String description, String descriptionHtml) {

        this.id = id;
        this.type = type;
        this.name = name;
        this.dateLastModified = DateTimeUtils2.serverToDate(lastModifiedDateField);
        this.description = description;

        this.descriptionHtml = descriptionHtml;

        initUIValues();
    }

    /**
     * Compares type against each ECalendarDataType's numeric value in turn, and the first match
     * sets all four UI values. Several types share a card layout: Discussion, Note and Email all
     * use the discussions card, while Expense, Product, Subscription, Quote and Invoice use the
     * stream card.
     */
    private void initUIValues(){
        if (type == ECalendarDataType.Journal.getType()){
            officialName = "Timesheet";
            resLayout = R.layout.project_timesheet_card;
            resColor = R.color.orange_primary;
            resIcon = R.drawable.ic_timesheets;
        }else if (type == ECalendarDataType.ToDo.getType()){
            officialName = "Task";
            resLayout = R.layout.project_tps_card;
            resColor = R.color.orange_primary;
            resIcon = R.drawable.ic_tasks;
        }else if (type == ECalendarDataType.Discussion.getType()){
            officialName = "Discussion";
            resLayout = R.layout.project_discussions_card;
            resColor = R.color.bluelight_primary;
            resIcon = R.drawable.ic_discussions;
        }else if (type == ECalendarDataType.Notation.getType()){
            officialName = "Note";
            resLayout = R.layout.project_discussions_card;
            resColor = R.color.bluelight_primary;
            resIcon = R.drawable.ic_notes;
        }else if (type == ECalendarDataType.Project.getType()){
            officialName = "Project";
            resLayout = R.layout.project_tps_card;
            resColor = R.color.orange_primary;
            resIcon = R.drawable.ic_subprojects;
        }else if (type == ECalendarDataType.Disbursement.getType()){
            officialName = "Expense";
            resLayout = R.layout.project_stream_card;
            resColor = R.color.finances_primary;
            resIcon = R.drawable.ic_expenses;
        }else if (type == ECalendarDataType.Event.getType()){
            officialName = "Event";
            resLayout = R.layout.project_event_card;
            resColor = R.color.yellow_primary;
            resIcon = R.drawable.ic_events;
        }else if (type == ECalendarDataType.Message.getType()){
            officialName = "Email";
            resLayout = R.layout.project_discussions_card;
            resColor = R.color.bluelight_primary;
            resIcon = R.drawable.ic_email;
        }else if (type == ECalendarDataType.Product.getType()){
            officialName = "Product";
            resLayout = R.layout.project_stream_card;
            resColor = R.color.green_primary;
            resIcon = R.drawable.ic_products;
        }else if (type == ECalendarDataType.Document.getType()){
            officialName = "File";
            resLayout = R.layout.project_attachment_card;
            resColor = R.color.blue_primary;
            resIcon = R.drawable.ic_attach;
        }else if (type == ECalendarDataType.Support_Case.getType()){
            officialName = "Support Case";
            resLayout = R.layout.project_tps_card;
            resColor = R.color.red_primary;
            resIcon = R.drawable.ic_cases;
        }else if (type == ECalendarDataType.Lead.getType()){
            officialName = "Sales Lead";
            resLayout = R.layout.project_lead_card;
            resColor = R.color.green_primary;
            resIcon = R.drawable.ic_leads;
        }else if (type == ECalendarDataType.Subscription.getType()){
            officialName = "Subscription";
            resLayout = R.layout.project_stream_card;
            resColor = R.color.green_primary;
            resIcon = R.drawable.ic_subscription;
        }else if (type == ECalendarDataType.Quote.getType()){
            officialName = "Quote";
            resLayout = R.layout.project_stream_card;
            resColor = R.color.green_primary;
            resIcon = R.drawable.ic_quotes;
        }else if (type == ECalendarDataType.Invoice.getType()){
            officialName = "Invoice";
            resLayout = R.layout.project_stream_card;
            resColor = R.color.finances_primary;
            resIcon = R.drawable.ic_invoices;
        }else{
            officialName = "";
        }
    }

    /**
     * Needs both dateStart and dateEnd; if either is missing it returns an empty string without
     * calling the formatter. The dates are passed on as epoch milliseconds.
     */
    public String getDuration() {
        if (dateStart != null && dateEnd != null){
            return DateTimeUtils2.formatDurationBetweenDates(dateStart.getTime(), dateEnd.getTime());
        }else {
            return "";
        }

    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Named, non-generic subtype of ArrayList, so a list of items can be referred to through one
     * concrete class.
     */
    public static class List extends ArrayList<ActivityStreamItem>{}

    private int id;
    private int type;
    private String name;
    private Date dateLastModified;
    private String description;
    private int ownerId;
    private String clientName;
    private Date dateStart;
    private Date dateEnd;
    private int priority;
    private float amount;
    private Bitmap ownerAvatar;
    private long size;
    /**
     * These three resource ids and officialName are written only by initUIValues, and stay 0 for
     * unrecognized types.
     */
    private int resLayout;
    private int resColor;
    private int resIcon;
    private String officialName;
    private boolean isAllDay;
    private int parentId;
    private String parentProjectName;
    private String descriptionHtml;
    private String editUrl;

    /**
     * Joins the time-of-day parts of start and end, as produced by DateTimeUtils.dateToTimeOnly,
     * with " - "; an empty string unless both dates are set.
     */
    public String getStartEndString() {
        if (dateStart != null && dateEnd != null){
            return DateTimeUtils.dateToTimeOnly(dateStart) + " - " + DateTimeUtils.dateToTimeOnly(dateEnd);
        }else {
            return "";
        }

    }

    public String getParentProjectName() {
        return parentProjectName;
    }

    public void setParentProjectName(String parentProjectName) {
        this.parentProjectName = parentProjectName;
    }

    /**
     * Below 1024, which includes 0 and negative values, the raw count is shown with " B".
     * Otherwise exp is the largest whole power of 1024 that fits, and the prefix is taken from
     * "kMGTPE" at exp-1. For 1536, log(1536)/log(1024) is about 1.06, so exp is 1 and the result
     * is "1.5 kB". For 5,000,000, exp is 2 and the result is "4.8 MB". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public String getSizeString() {
        String res = "";
        if (size < 1024){
            res = size + " B";
        }else{
            int exp = (int) (Math.log(size) / Math.log(1024));
            String unit = "kMGTPE".charAt(exp-1) + "";
            res = String.format("%.1f %sB", size / Math.pow(1024, exp), unit);
        }
        return res;
    }

    public String getDescriptionHtml(){
        return  descriptionHtml;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }


    public int getResLayout() {
        return resLayout;
    }

    public int getResColor() {
        return resColor;
    }

    public int getResIcon() {
        return resIcon;
    }

    public String getOfficialName() {
        return officialName;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    public void setAllDay(boolean isAllDay) {
        this.isAllDay = isAllDay;
    }

    public Bitmap getOwnerAvatar() {
        return ownerAvatar;
    }

    public void setOwnerAvatar(Bitmap ownerAvatar) {
        this.ownerAvatar = ownerAvatar;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    /**
     * Changes only the stored type. The label and resource ids set by initUIValues at construction
     * stay as they were.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public String getClientName() {
        return clientName;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public int getPriority() {
        return priority;
    }



    /**
     * Two items are equal whenever their ids match, whatever their type, name or dates. List
     * lookups such as contains or remove therefore treat entries of different types that share an
     * id as the same entry.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ActivityStreamItem){
            ActivityStreamItem item = (ActivityStreamItem)o;
            return this.id == item.id;
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Derived from id only, matching equals.
        int hash = this.id;
        return hash;
    }
}
