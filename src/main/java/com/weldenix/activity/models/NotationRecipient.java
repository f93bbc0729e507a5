package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.network.holders.ISearchType;

public class NotationRecipient implements Parcelable, ISearchType{
	
	private int NotationRecipientID;
	private Entity Person;
	private int NotationID;
	
	/**
	 * Each flag is a distinct power of two, so several can be OR-ed into Flags at once. For
	 * example, TYPE_LIKED | TYPE_FOLLOW gives 0x42.
	 */
	public static final int TYPE_NONE						= 0x01;
	public static final int TYPE_LIKED						= 0x02;
	public static final int TYPE_IGNORED					= 0x04;
	public static final int TYPE_DECLINED					= 0x08;
	public static final int TYPE_REQUEST_RESPONSE			= 0x10;
	public static final int TYPE_REDIRECT					= 0x20;
	public static final int TYPE_FOLLOW						= 0x40;
	public static final int TYPE_DO_NOT_SNOW_IN_SIDEBAR		= 0x80;
	public static final int TYPE_DO_NOT_SHOW_IN_BOTTOM_ALERT= 0x100;

	private int Flags;
	private boolean Delete;
	private boolean RemoveParentLinks;
	
	/**
	 * type is stored as the whole Flags value and replaces every bit. Pass a combination of the
	 * TYPE_ constants.
	 */
	public NotationRecipient(int type, Entity person) {
		super();
		this.Flags = type;
		this.Person = person;
	}
	
	public NotationRecipient(){
		
	}
	
	/**
	 * Make a copy of this object
	 * @return the cloned object
	 */
	public NotationRecipient makeCopy(){
		NotationRecipient copy = new NotationRecipient();
		copy.NotationRecipientID 	= NotationRecipientID;
		// Throws NullPointerException when Person is null, because makeCopy is called on it. The
		// copy holds the Person that call returns.
		copy.Person 				= Person.makeCopy();
		copy.NotationID				= NotationID;
		copy.Flags					= Flags;
		copy.Delete					= Delete;
		copy.RemoveParentLinks		= RemoveParentLinks;
		
		return copy;
	}
	
	/**
	 * Clears the notation ID and the notation recipient ID, detaching this
	 * recipient from the notation it was attached to.
	 */
	public void resetAttachedToNotation(){
		NotationID = 0;
		NotationRecipientID = 0;
	}

	/**
	 * @return the notationRecipientID
	 */
	public int getNotationRecipientID() {
		return NotationRecipientID;
	}

	/**
	 * @param notationRecipientID the notationRecipientID to set
	 */
	public void setNotationRecipientID(int notationRecipientID) {
		NotationRecipientID = notationRecipientID;
	}

	/**
	 * @return the person
	 */
	public Entity getPerson() {
		return Person;
	}

	/**
	 * @param person the person to set
	 */
	public void setPerson(Entity person) {
		Person = person;
	}

	/**
	 * @return the notationID
	 */
	public int getNotationID() {
		return NotationID;
	}

	/**
	 * @param notationID the notationID to set
	 */
	public void setNotationID(int notationID) {
		NotationID = notationID;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return Flags;
	}

	/**
	 * @param type the flags to set
	 */
	public void setFlags(int type) {
		this.Flags = type;
	}

	/**
	 * @return the delete
	 */
	public boolean isDelete() {
		return Delete;
	}

	/**
	 * @param delete the delete to set
	 */
	public void setDelete(boolean delete) {
		this.Delete = delete;
	}

	/**
	 * @return the removeParentLinks
	 */
	public boolean isRemoveParentLinks() {
		return RemoveParentLinks;
	}

	/**
	 * @param removeParentLinks the removeParentLinks to set
	 */
	public void setRemoveParentLinks(boolean removeParentLinks) {
		RemoveParentLinks = removeParentLinks;
	}

	/**
	 * Is a response requested.
	 * @return
	 */
	public boolean isResponseRequested(){
		return (Flags & TYPE_REQUEST_RESPONSE) != 0;
	}
	
	/**
	 * Set response requested status
	 * @param value
	 */
	public void setResponseRequested(boolean value){
		// Changes only the TYPE_REQUEST_RESPONSE bit. For example, Flags 0x42 becomes 0x52 when
		// set and returns to 0x42 when cleared.
		if (value) Flags |= TYPE_REQUEST_RESPONSE;
		else Flags &= ~TYPE_REQUEST_RESPONSE;
	}
	
	@Override
	public int describeContents() {
		// Returning 0 declares that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeInt(NotationRecipientID);
		parcel.writeValue(Person);
		parcel.writeInt(NotationID);
		parcel.writeInt(Flags);
		parcel.writeInt(Delete ? 1 : 0);
		parcel.writeInt(RemoveParentLinks ? 1 : 0);
	}
	
	public NotationRecipient(Parcel in) {
		// Reads fields in the same order that writeToParcel writes them, so the two methods must
		// change together.
		NotationRecipientID = in.readInt();
		Person = (Entity) in.readValue(Entity.class.getClassLoader());
		NotationID = in.readInt();
		Flags = in.readInt();
		Delete = in.readInt() != 0;
		RemoveParentLinks = in.readInt() != 0;
	}
   
	/**
	 * Parcelable requires this static CREATOR to rebuild instances from a Parcel and to size
	 * arrays of them.
	 */
	public static final Parcelable.Creator<NotationRecipient> CREATOR = new Parcelable.Creator<NotationRecipient>() {
        public NotationRecipient createFromParcel(Parcel in) {
            return new NotationRecipient(in); 
        }

        public NotationRecipient[] newArray(int size) {
            return new NotationRecipient[size];
        }
    };
	

}
