/*
 * Payload for a file or image attached either to an entry or to a lead, holding the content as
 * Base64 text with its byte length and name. One constructor reads an image file from disk and
 * re-encodes it as JPEG; the others take content that is already encoded. setEntryID and setLeadID
 * clear each other's id, so the later of the two calls wins. getCacheKey turns the identifying
 * fields into a string key.
 */
package com.weldenix.activity.network.holders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.weldenix.activity.models.Entity;

import java.io.ByteArrayOutputStream;

public class Document implements ISearchType {

	private int EntryID;
	
	private int Flags;
	
	private int LeadID;
	
	private String Name;
	
	private String Base64String;
	
	/**
	 * In the image constructor this is the byte count of the raw JPEG, not the length of the
	 * Base64 text.
	 */
	private int Length;
	
	private String Extension;
	
	private String MIMEType;
	
	private String Guid;
	
	private Entity Relation;
	
	private int DocumentID_LinkedFrom;
	
	private DocumentRequestType docType;


    public Document(String name, String base64, int length) {
       // Flags starts at 0 here, the same value the other constructors get by default.
       this.Flags = 0;
        this.Name = name;
        this.Base64String = base64;
        this.Length = length;
    }

    // loads the image at location and stores it as base64-encoded JPEG
    public Document(int relationEntryId, int relationDocId, String location) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // decodeFile returns null when the file is missing or cannot be decoded. In that case
        // Name, Length and Base64String stay unset, while the ids below are still assigned.
        Bitmap bitmap = BitmapFactory.decodeFile(location, bfo);
        if (bitmap != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Quality 100 re-encodes at the highest JPEG quality, so the payload can be larger
            // than the source file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            byte[] imageBytes = outputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks every 76 characters; Length below is taken from
            // the raw bytes, not from this string.
            String encoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            Length = imageBytes.length;
            // The full file path becomes the document name.
            Name = location;
            Base64String = encoded;
        }
        this.EntryID = relationEntryId;
        this.DocumentID_LinkedFrom = relationDocId;
    }

    public Document(int entryId, int docLink, int length, String name, String base64String ) {
        this.EntryID = entryId;
        this.DocumentID_LinkedFrom = docLink;
        this.Length = length;
        this.Name = name;
        this.Base64String = base64String;
    }

    public Document(int entryId, int length, String name, String base64String ) {
        this.EntryID = entryId;
        this.Length = length;
        this.Name = name;
        this.Base64String = base64String;
    }

    public void setDocType(DocumentRequestType docType) {
        this.docType = docType;
    }

    public DocumentRequestType getDocType() {
        return docType;
    }

    public String getBase64String() {
        return Base64String;
    }

    public void setBase64String(String base64String) {
        Base64String = base64String;
    }

    public int getDocumentID_LinkedFrom() {
        return DocumentID_LinkedFrom;
    }

    public void setDocumentID_LinkedFrom(int documentID_LinkedFrom) {
        DocumentID_LinkedFrom = documentID_LinkedFrom;
    }

    public int getEntryID() {
        return EntryID;
    }

    public void setEntryID(int entryID) {
        EntryID = entryID;
        // Clears LeadID so the document links to the entry only.
        LeadID = 0;
    }

    public int getFlags() {
        return Flags;
    }

    public void setFlags(int flags) {
        Flags = flags;
    }

    public int getLength() {
        return Length;
    }

    public void setLength(int length) {
        Length = length;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getExtension() {
        return Extension;
    }

    public void setExtension(String extension) {
        Extension = extension;
    }

    public int getLeadID() {
        return LeadID;
    }

    public void setLeadID(int leadID) {
        // Clears EntryID, mirroring setEntryID.
        this.EntryID = 0;
        this.LeadID = leadID;
    }


    public String getMIMEType() {
        return MIMEType;
    }

    public void setMIMEType(String mIMEType) {
        MIMEType = mIMEType;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public void setRelation(Entity relation) {
        this.Relation = relation;
    }

    public String getCacheKey() {
        // EntryID 12, no linked document, name a.jpg and length 2048 give DOC:12:0:a.jpg:2048.
        // getCacheKeyFromFields builds the same format, and the two must stay in step.
        return "DOC:" + EntryID + ":" + DocumentID_LinkedFrom + ":" + Name + ":" + Length;
    }

    /**
     * Lets callers compute a document's key without an instance; a null name appears as "null".
     */
    public static String getCacheKeyFromFields(int entryID, int docID_LinkedFrom, String name, int Length) {
              return "DOC:" + entryID + ":" + docID_LinkedFrom + ":" + name + ":" + Length;
    }

    public static enum DocumentRequestType {File, Image}
}
