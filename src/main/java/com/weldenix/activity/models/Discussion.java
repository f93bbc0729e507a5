/*
 * Read-only discussion record whose last-modified time is converted once, in the constructor, from
 * a server timestamp string to a Date; only the avatar can change afterwards.
 */
package com.weldenix.activity.models;

import android.graphics.Bitmap;

import com.weldenix.activity.util.DateTimeUtils;

import java.util.Date;

public class Discussion {

	private int id;
	private String name;
	private String note;
	private int ownerId;
	private Date dateLastModified;
	private Bitmap avatar;

	public Discussion(int id, String name, String note, int ownerId, String dateLastModified) {
		this.id = id;
		this.name = name;
		this.note = note;
		this.ownerId = ownerId;
		// The conversion happens here, so getDateLastModified returns the stored Date without
		// parsing again.
		this.dateLastModified = DateTimeUtils.serverTimestampToDate(dateLastModified);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNote() {
		return note;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public Date getDateLastModified() {
		return dateLastModified;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}
}
