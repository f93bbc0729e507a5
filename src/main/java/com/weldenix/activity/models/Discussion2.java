/*
 * Models a discussion post received as JSON. Gson SerializedName keys map its fields, and a bit
 * mask in flags is decoded by isRequest, isResponse, isResponsePost and isFlagSet. The parent
 * entry, entity and lead links and subDiscs carry no serialized name and are filled in by callers
 * through setters. prepareForServerTransfer rewrites date strings in place, so callers that still
 * need the local values should work on a createCopy result, which shares every referenced object
 * with the original. Parcels carry only entryID, name and dateLastModified, so every other field
 * comes back at its default after a parcel round trip.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.data.network.Exclude;
import com.weldenix.activity.network.holders.ISearchType;
import com.weldenix.activity.presentation.presenters.ListTagsHandler;
import com.weldenix.activity.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;

public class Discussion2 implements Parcelable, ISearchType {

    /**
     * Each constant other than NONE is a single bit of flags, so several can be set at once; for
     * example flags 0x24 means closed (0x4) plus request post (0x20), which makes both isRequest
     * and isFlagSet(NOTATION_FLAG_DISCUSSION_CLOSED) true.
     */
    public static final int NOTATION_FLAG_NONE = 0x0;
    public static final int NOTATION_FLAG_DISCUSSION_POST = 0x00000002;
    public static final int NOTATION_FLAG_DISCUSSION_CLOSED = 0x00000004;
    public static final int NOTATION_FLAG_DISCUSSION_DELETED = 0x00000008;
    public static final int NOTATION_FLAG_IS_RESPONSE_POST = 0x00000010;
    public static final int NOTATION_FLAG_IS_REQUEST_POST = 0x00000020;
    public static final int NOTATION_FLAG_RESPONDED = 0x00000040;
    public static final int NOTATION_FLAG_DISCUSSION_AUTO_CLOSED = 0x00000080;
    public static final int NOTATION_FLAG_IS_COMPANY_CONFIDENTIAL = 0x00800000;


    @SerializedName("DateCreatedString")
    private String dateCreatedString;

    @SerializedName("DateLastModifiedString")
    private String dateLastModifiedString;

    /**
     * Nested post of the same type, so a reply can itself carry a further lastReply.
     */
    @SerializedName("LastReply")
    private Discussion2 lastReply;
    @SerializedName("RequestCount")
    private int requestCount;
    @SerializedName("NotationID")
    private int notationID;
    @SerializedName("NotationID_Parent")
    private int notationIDParent;
    @SerializedName("EntryID")
    private int entryID;
    @SerializedName("EntityID")
    private int entityID;
    @SerializedName("LeadID")
    private int leadID;
    @SerializedName("CommentID")
    private int commentID;
    @SerializedName("Flags")
    private int flags;


    /**
     * True from either source: flags 0 with requestCount 2 still counts as a request, as does the
     * request-post bit with requestCount 0.
     */
    public boolean isRequest() {
        return (flags & NOTATION_FLAG_IS_REQUEST_POST) != 0 || requestCount > 0;
    }

    /**
     * Accepts either the response-post bit or the responded bit, so a post with only RESPONDED
     * (0x40) set passes here but fails isResponsePost.
     */
    public boolean isResponse() {
        return ((flags & NOTATION_FLAG_IS_RESPONSE_POST) != 0) || ((flags & NOTATION_FLAG_RESPONDED) != 0);
    }

    public boolean isResponsePost() {
        return (flags & NOTATION_FLAG_IS_RESPONSE_POST) != 0;
    }

    /**
     * A parent id of 0 marks a top-level post, as does any instance whose parent id was never set,
     * because int fields start at 0.
     */
    public boolean isRoot() {
        return notationIDParent == 0;
    }

    @SerializedName("InvoiceID")
    private int invoiceID;
    @SerializedName("LikedCount")
    private int likedCount;
    @SerializedName("ReplyCount")
    private int replyCount;
    @SerializedName("TotalLikedCount")
    private int totalLikedCount;
    @SerializedName("TotalReplyCount")
    private int totalReplyCount;
    @SerializedName("TotalRequestResponseCount")
    private int totalRequestResponseCount;
    @SerializedName("DateLastReplied")
    private String dateLastReplied;
    @SerializedName("NotationID_LastReplied")
    private int notationIDLastReplied;
    @SerializedName("NotationID_Root")
    private int notationIDRoot;
    @SerializedName("ArticleID")
    private int articleID;
    @SerializedName("Discussion")
    private Object discussion;
    @SerializedName("To")
    private List<NotationRecipient> to;
    /**
     * setAttachTo also copies the attached item's entry id into entryID, but Gson fills this field
     * directly without going through that setter.
     */
    @SerializedName("AttachTo")
    private CalendarView attachTo;

    /**
     * Keyed by int ids; it has no serialized name, and createCopy hands the same array to the
     * copy.
     */
    @Exclude
    private SparseArray<String> subDiscs;
    @SerializedName("Name")
    private String name;


    public int getEntryID() {
        return entryID;
    }

    @SerializedName("Note")
    private String note;

    @SerializedName("DateCreated")
    private String dateCreated;
    @SerializedName("DateLastModified")
    private String dateLastModified;
    @SerializedName("Owner")
    private Entity owner;
    @SerializedName("DateClosed")
    private String dateClosed;
    @SerializedName("DateDeleted")
    private String dateDeleted;
    @SerializedName("Delete")
    private boolean delete;
    @SerializedName("ResponseTo")
    private int responseTo;

    /**
     * Context links set by callers after loading; createCopy passes the same objects to the copy.
     */
    @Exclude
    private EntrySearchResponse parentEntry;
    @Exclude
    private Entity parentEntity;

    @Exclude
    private LeadResponse parentLead;

    public void setParentEntry(EntrySearchResponse parentEntry) {
        this.parentEntry = parentEntry;
    }

    public EntrySearchResponse getParentEntry() {
        return parentEntry;
    }

    public void setParentEntity(Entity parentEntity) {
        this.parentEntity = parentEntity;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public void setParentLead(LeadResponse parentLead) {
        this.parentLead = parentLead;
    }

    public LeadResponse getParentLead() {
        return parentLead;
    }

    /**
     * Converts the closed, created, deleted and last-replied dates with
     * DateTimeUtils.convertToServerSaveFormat and writes each result back into its field, then
     * clears dateLastModified; the two display-string date fields are left untouched. Because the
     * object itself changes, run it on a createCopy result when the original values must stay
     * usable.
     */
    public void prepareForServerTransfer() {


        dateClosed = DateTimeUtils.convertToServerSaveFormat(dateClosed);
        dateCreated = DateTimeUtils.convertToServerSaveFormat(dateCreated);

        dateDeleted = DateTimeUtils.convertToServerSaveFormat(dateDeleted);
        dateLastReplied = DateTimeUtils.convertToServerSaveFormat(dateLastReplied);

        dateLastModified = null;


    }

    /**
     * Creates the list on first use; when the list already exists and is shared with a copy made
     * by createCopy, the new recipient appears in both.
     */
    public void addNotationRecipient(NotationRecipient notationRecipient) {
        if (to == null) to = new ArrayList<>();
        to.add(notationRecipient);
    }

    /**
     * Uses notationID, not entryID, as the id of the returned entry, together with name.
     */
    public EntrySearchResponse extractEntry() {
        return new EntrySearchResponse(notationID, name);
    }

    /**
     * Removes recipients whose isDelete is true through the iterator, which allows removal during
     * the walk where a for-each loop would throw ConcurrentModificationException; a null list
     * returns at once.
     */
    public void clearDeletedTos() {
        if (to == null)
            return;
        Iterator<NotationRecipient> iterator = to.iterator();
        while (iterator.hasNext()) {
            NotationRecipient nr = iterator.next();
            if (nr.isDelete())
                iterator.remove();
        }
    }

    /**
     * Copies every instance field one by one, including isRead and the context links; references
     * such as to, owner, lastReply, attachTo and subDiscs point to the same objects, so changing
     * their contents through the copy also changes the original.
     */
    public Discussion2 createCopy() {
        Discussion2 d = new Discussion2();



        d.isRead = isRead;
        d.dateCreatedString = dateCreatedString;
        d.dateLastModifiedString = dateLastModifiedString;
        d.attachTo = attachTo;
        d.discussion = discussion;
        d.lastReply = lastReply;
        d.requestCount = requestCount;
        d.notationID = notationID;
        d.notationIDParent = notationIDParent;
        d.entryID = entryID;
        d.entityID = entityID;
        d.leadID = leadID;
        d.commentID = commentID;
        d.flags = flags;
        d.invoiceID = invoiceID;
        d.likedCount = likedCount;
        d.replyCount = replyCount;
        d.totalLikedCount = totalLikedCount;
        d.totalReplyCount = totalReplyCount;
        d.totalRequestResponseCount = totalRequestResponseCount;
        d.dateLastReplied = dateLastReplied;
        d.notationIDLastReplied = notationIDLastReplied;
        d.notationIDRoot = notationIDRoot;
        d.articleID = articleID;
        d.to = to;
        d.dateCreated = dateCreated;
        d.dateLastModified = dateLastModified;
        d.owner = owner;
        d.name = name;
        d.note = note;
        d.dateClosed = dateClosed;
        d.dateDeleted = dateDeleted;
        d.delete = delete;
        d.responseTo = responseTo;
        d.subDiscs = subDiscs;
        d.parentEntity = parentEntity;
        d.parentEntry = parentEntry;
        d.parentLead = parentLead;

        return d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only entryID, name and dateLastModified, in the order the Parcel constructor reads
     * them; a new parcelled field must go at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(entryID);
        parcel.writeString(name);
        parcel.writeString(dateLastModified);

    }

    /**
     * Deserialized like the other fields although declared here; createCopy copies it as well.
     */
    @SerializedName("IsRead")
    private boolean isRead;

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * Fresh instances start with an empty name and note rather than null; every other field keeps
     * its Java default.
     */
    public Discussion2() {
        name = "";
        note = "";
    }

    /**
     * Falls back to owner id -1 when there is no owner, and passes notationID as the discussion
     * id.
     */
    public Discussion extractDiscussion() {
        int ownerId = -1;
        if (owner != null) {
            ownerId = owner.getEntityID();
        }
        return new Discussion(notationID, name, note, ownerId, dateLastModified);
    }

    /**
     * Reads the three fields in the order writeToParcel wrote them; unlike the no-argument
     * constructor it leaves note null and every other field at its default.
     */
    public Discussion2(Parcel in) {
        entryID = in.readInt();
        name = in.readString();
        dateLastModified = in.readString();
    }

    /**
     * Lets Android rebuild instances from a parcel through the Parcel constructor.
     */
    public static final Creator<Discussion2> CREATOR = new Creator<Discussion2>() {
        public Discussion2 createFromParcel(Parcel in) {
            return new Discussion2(in);
        }

        public Discussion2[] newArray(int size) {
            return new Discussion2[size];
        }
    };


    public String getName() {
        return name;
    }

    public String getDateCreatedString() {
        return dateCreatedString;
    }

    public void setDateCreatedString(String dateCreatedString) {
        this.dateCreatedString = dateCreatedString;
    }

    public String getDateLastModifiedString() {
        return dateLastModifiedString;
    }

    public void setDateLastModifiedString(String dateLastModifiedString) {
        this.dateLastModifiedString = dateLastModifiedString;
    }

    public Object getDiscussion() {
        return discussion;
    }

    public void setDiscussion(Object discussion) {
        this.discussion = discussion;
    }


    public int getRequestCount() {
        return requestCount;
    }

    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    /**
     * Gives a concrete, non-generic list type whose items are Discussion2.
     */
    public static class Results extends ArrayList<Discussion2> { }


    public int getNotationID() {
        return notationID;
    }

    public void setNotationID(int notationID) {
        this.notationID = notationID;
    }

    public void setEntryID(int entryID) {
        this.entryID = entryID;
    }

    public int getNotationIDParent() {
        return notationIDParent;
    }

    public void setNotationIDParent(int notationIDParent) {
        this.notationIDParent = notationIDParent;
    }

    public int getEntityID() {
        return entityID;
    }

    public void setEntityID(int entityID) {
        this.entityID = entityID;
    }

    public int getLeadID() {
        return leadID;
    }

    public void setLeadID(int leadID) {
        this.leadID = leadID;
    }

    public int getCommentID() {
        return commentID;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(int invoiceID) {
        this.invoiceID = invoiceID;
    }

    public int getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getTotalLikedCount() {
        return totalLikedCount;
    }

    public void setTotalLikedCount(int totalLikedCount) {
        this.totalLikedCount = totalLikedCount;
    }

    public int getTotalReplyCount() {
        return totalReplyCount;
    }

    public void setTotalReplyCount(int totalReplyCount) {
        this.totalReplyCount = totalReplyCount;
    }

    public int getTotalRequestResponseCount() {
        return totalRequestResponseCount;
    }

    public void setTotalRequestResponseCount(int totalRequestResponseCount) {
        this.totalRequestResponseCount = totalRequestResponseCount;
    }

    public String getDateLastReplied() {
        return dateLastReplied;
    }

    public void setDateLastReplied(String dateLastReplied) {
        this.dateLastReplied = dateLastReplied;
    }

    public int getNotationIDLastReplied() {
        return notationIDLastReplied;
    }

    public void setNotationIDLastReplied(int notationIDLastReplied) {
        this.notationIDLastReplied = notationIDLastReplied;
    }

    public int getNotationIDRoot() {
        return notationIDRoot;
    }

    public void setNotationIDRoot(int notationIDRoot) {
        this.notationIDRoot = notationIDRoot;
    }

    public int getArticleID() {
        return articleID;
    }

    public void setArticleID(int articleID) {
        this.articleID = articleID;
    }

    public List<NotationRecipient> getTo() {
        return to;
    }

    public void setTo(List<NotationRecipient> to) {
        this.to = to;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(String dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    /**
     * Strips HTML from the note with Jsoup and returns its text, e.g. "<p>Hi <b>there</b></p>"
     * gives "Hi there"; a null or empty note gives "".
     */
    public String getNoteString() {
        return !TextUtils.isEmpty(note) ? Jsoup.parse(note).text() : "";
    }

    /**
     * Renders the note's HTML into styled text, loading images through imageParser and passing
     * tags to ListTagsHandler; a null or empty note gives "".
     */
    public CharSequence getFormattedNote(Html.ImageGetter imageParser) {
        return TextUtils.isEmpty(note) ? "" : Html.fromHtml(note, imageParser, new ListTagsHandler());
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDateClosed() {
        return dateClosed;
    }

    public void setDateClosed(String dateClosed) {
        this.dateClosed = dateClosed;
    }

    public String getDateDeleted() {
        return dateDeleted;
    }

    public void setDateDeleted(String dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public int getResponseTo() {
        return responseTo;
    }

    public void setResponseTo(int responseTo) {
        this.responseTo = responseTo;
    }

    public CalendarView getAttachTo() {
        return attachTo;
    }

    /**
     * Keeps entryID in step with the attached item; passing null clears attachTo but leaves the
     * previous entryID in place.
     */
    public void setAttachTo(CalendarView attachTo) {
        this.attachTo = attachTo;

        if (attachTo != null)
            this.entryID = attachTo.getEntryID();
    }

    public SparseArray<String> getSubDiscs() {
        return subDiscs;
    }

    public void setSubDiscs(SparseArray<String> subDiscs) {
        this.subDiscs = subDiscs;
    }

    /**
     * Joins name and notationID with a space, e.g. "Weekly sync 42".
     */
    @Override
    public String toString() {
        return name + " " + notationID;
    }

    /**
     * Collects getPerson from each non-null recipient in list order, adding whatever it returns; a
     * null or empty recipient list yields an empty list, never null.
     */
    public ArrayList<Entity> getIncludeEntities() {
        ArrayList<Entity> entities = new ArrayList<>();
        if (to != null) {
            if (to.size() > 0) {
                NotationRecipient nr;
                for (int i = 0; i < to.size(); i++) {
                    nr = to.get(i);
                    if (nr != null)
                        entities.add(nr.getPerson());
                }
            }
        }
        return entities;
    }

    public Discussion2 getLastReply() {
        return lastReply;
    }

    public void setLastReply(Discussion2 lastReply) {
        this.lastReply = lastReply;
    }

    /**
     * True when any bit of the mask is set, so a combined mask such as 0x06 matches a post with
     * only the closed bit 0x04 set.
     */
    public boolean isFlagSet(int flag) {
        return (flags & flag) != 0;
    }


}
