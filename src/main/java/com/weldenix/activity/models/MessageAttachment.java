/*
 * Models one attachment sent with a message, in one of three kinds recorded in Type: new content
 * carried as a base64 string with a name and MIME type, a reference to an existing attachment by
 * guid, or an invoice by primary key. The static factories each set Type and only the fields that
 * kind uses, leaving the rest null or zero. The bitmap factory passes the bitmap through
 * ImageUtils.compress and then FileUtils.base64Encode, and builds the same shape of object as
 * createNewMessageAttachment.
 */
package com.weldenix.activity.models;

import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;

import java.io.ByteArrayOutputStream;

public class MessageAttachment {
	
	/**
	 * These are the values the factories store in Type; each one decides which of Base64String,
	 * Guid or PrimaryKey holds the content.
	 */
	public final static String TYPE_NEW = "New";
	public final static String TYPE_EXISTING = "Existing";
	public final static String TYPE_INVOICE = "Invoice";
	
	private String Type;
	private String Base64String;
	private int PrimaryKey;
	private String Guid;
	private String Name;
	private String MIMEType;
	
	public String getType() {
		return Type;
	}
	public void setType(String Type) {
		this.Type = Type;
	}
	
	public String getBase64String() {
		return Base64String;
	}
	public void setBase64String(String Base64String) {
		this.Base64String = Base64String;
	}
	
	public int getPrimaryKey() {
		return PrimaryKey;
	}
	public void setPrimaryKey(int PrimaryKey) {
		this.PrimaryKey = PrimaryKey;
	}
	
	public String getGuid() {
		return Guid;
	}
	
	public void setGuid(String Guid) {
		this.Guid = Guid;
	}
	
	
	public String getName() {
		return Name;
	}
	public void setName(String Name) {
		this.Name = Name;
	}
	
	public String getMIMEType() {
		return MIMEType;
	}
	public void setMIMEType(String MIMEType) {
		this.MIMEType = MIMEType;
	}
	
	/**
	 * Create a new message attachment
	 * @param name the friendly name
	 * @param mimeType the MIME type value
	 * @param base64string the base64string value
	 * @return a new message attachment
	 */
	public static MessageAttachment createNewMessageAttachment(String name, String mimeType, String base64string)
	{
		MessageAttachment attach = new MessageAttachment();
		
		attach.setType(MessageAttachment.TYPE_NEW);
		attach.setName(name);
		attach.setMIMEType(mimeType);
		attach.setBase64String(base64string);
		
		return attach;
	}

	
	/**
	 * Create an attachment object for an attachment that already exists
	 * @param guid the guid to the existing attachment
	 * @return a MessageAttachment for the existing attachment
	 */
	public static MessageAttachment createExistingAttachment(String guid)
	{
		MessageAttachment attach = new MessageAttachment();
		attach.setType(MessageAttachment.TYPE_EXISTING);
		attach.setGuid(guid);
		
		return attach;
	}
	
	/**
	 * Only Type and PrimaryKey are set, so Name, MIMEType, Guid and Base64String stay null.
	 */
	public static MessageAttachment createInvoiceAttachment(int primaryKey)
	{
		MessageAttachment attach = new MessageAttachment();
		attach.setType(MessageAttachment.TYPE_INVOICE);
		attach.setPrimaryKey(primaryKey);
		
		return attach;
	}
	
	/**
	 * namedBitmap must not be null, because its bitmap is read before anything else; the encoded
	 * string goes into Base64String under Type New.
	 */
	public static MessageAttachment createNewFromNamedBitmap(NamedBitmap namedBitmap)
	{
		ByteArrayOutputStream binaryStream = ImageUtils.compress(namedBitmap.getBitmap());
		String base64String = FileUtils.base64Encode(binaryStream);
		MessageAttachment attach = new MessageAttachment();
		attach.setType(MessageAttachment.TYPE_NEW);
		attach.setName(namedBitmap.getName());
		attach.setMIMEType(namedBitmap.getMimeType());
		attach.setBase64String(base64String);

		return attach;
	}

}
