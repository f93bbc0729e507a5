/*
 * Models a support-case message with linked IDs, body, addressing fields, support status and
 * reassignment values, an optional photo path and attachments. The no-argument constructor sets
 * ComposerType to "SupportCase", but the Parcel constructor does not. Parceling moves only the
 * parent message ID and the entry ID. prepareForServerTransfer turns "0" values into null, and
 * addAttachment creates the attachment list on first use.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.network.holders.ISearchType;
import com.weldenix.activity.network.holders.PhotoAwareHolder;

import java.util.ArrayList;
import java.util.List;

public class SupportCaseMessage extends PhotoAwareHolder implements Parcelable, ISearchType  {

    private int MessageID_Parent;
    private int LeadID;
    private int EntryID;
    private int InvoiceID;
    private int EntityID;
    private String Body;
    private String Subject;
    private String From;
    private String To;
    private String CC;
    private String BCC;
    private String SupportReAssign;
    private String SupportStatus;
    private String ComposerType;
    private String photoPath;

    /**
     * Returns null until an attachment is added or a list is set.
     */
    public List<MessageAttachment> getAttachments() {
        return Attachments;
    }

    public void setAttachments(List<MessageAttachment> attachments) {
        Attachments = attachments;
    }

    private List<MessageAttachment> Attachments;

    public static final Creator<SupportCaseMessage> CREATOR = new Creator<SupportCaseMessage>() {

        @Override
        public SupportCaseMessage createFromParcel(Parcel source) {
            return new SupportCaseMessage(source);
        }

        @Override
        public SupportCaseMessage[] newArray(int size) {
            return new SupportCaseMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must stay in step with the Parcel constructor, which reads the parent ID
        // first and then the entry ID.
        parcel.writeInt(MessageID_Parent);
        parcel.writeInt(EntryID);
    }

    public SupportCaseMessage() {
        this.ComposerType = "SupportCase";
    }

    public SupportCaseMessage(Parcel in) {
        MessageID_Parent = in.readInt();
        EntryID = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMessageID_Parent() {
        return MessageID_Parent;
    }

    public void setMessageID_Parent(int messageID_Parent) {
        MessageID_Parent = messageID_Parent;
    }

    public int getLeadID() {
        return LeadID;
    }

    public void setLeadID(int leadID) {
        LeadID = leadID;
    }

    public int getEntryID() {
        return EntryID;
    }

    public void setEntryID(int entryID) {
        EntryID = entryID;
    }

    public int getInvoiceID() {
        return InvoiceID;
    }

    public void setInvoiceID(int invoiceID) {
        InvoiceID = invoiceID;
    }

    public int getEntityID() {
        return EntityID;
    }

    public void setEntityID(int entityID) {
        EntityID = entityID;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getSubject() {
        return Subject;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public String getFrom() {
        return From;
    }

    public void setFrom(String from) {
        From = from;
    }

    public String getComposerType() {
        return ComposerType;
    }

    public void setComposerType(String composerType) {
        ComposerType = composerType;
    }

    public String getCC() {
        return CC;
    }

    public void setCC(String CC) {
        this.CC = CC;
    }

    public String getBCC() {
        return BCC;
    }

    public void setBCC(String BCC) {
        this.BCC = BCC;
    }

    public String getTo() {
        return To;
    }

    public void setTo(String to) {
        To = to;
    }

    public String getSupportReAssign() {
        return SupportReAssign;
    }

    public void setSupportReAssign(String supportReAssign) {
        SupportReAssign = supportReAssign;
    }

    public String getSupportStatus() {
        return SupportStatus;
    }

    public void setSupportStatus(String supportStatus) {
        SupportStatus = supportStatus;
    }

    /**
     * Mutates the fields in place and can safely run more than once, since a second call finds
     * null or non-"0" values and changes nothing. Only the exact string "0" matches, so values
     * such as " 0" or "00" pass through unchanged.
     */
    public void prepareForServerTransfer() {
        // Send null instead of "0"
        if (SupportReAssign != null && SupportReAssign.equalsIgnoreCase("0")) {
            SupportReAssign = null;
        }


        // Applies the same rule to the status: "0" becomes null and any other value is kept.
        if (SupportStatus != null && SupportStatus.equalsIgnoreCase("0")) {
            SupportStatus = null;
        }
    }

    public void setPhotoPath(String imagePath) {
        photoPath = imagePath;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * Creates the list on first use, so a message that never gets an attachment keeps Attachments
     * null. Two calls leave a two-element list in call order.
     */
    public void addAttachment(MessageAttachment messageAttachment) {
        // Force create array.
        if (Attachments == null) {
            Attachments = new ArrayList<>();
        }
        Attachments.add(messageAttachment);
    }
}
