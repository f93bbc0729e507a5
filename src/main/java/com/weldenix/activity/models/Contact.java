/*
 * Plain contact record keyed by entity id, with a name and an avatar bitmap that can be changed
 * after construction.
 */
package com.weldenix.activity.models;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Contact {

	private int entityID;
	private String language;
	private String name;
	private String email;
	private String phone;
	private String website;
	private int userID;
	private int customerCredentials;
	private Date dateLastModifiedString;
	private boolean removeParentLinks;
	private boolean delete;
	private int flags;
	/**
	 * tags, alternateEmails and customFields start as empty lists; relatedCompanies and activeTags
	 * stay null.
	 */
	private List<Object> tags = new ArrayList<Object>();
	private List<Object> relatedCompanies;
	private List<Object> alternateEmails = new ArrayList<Object>();
	private List<Object> activeTags;
	private List<Object> customFields = new ArrayList<Object>();

	private Bitmap avatar;

	/**
	 * Sets only id and name; the avatar stays null until setAvatar is called.
	 */
	public Contact(int entityId, String name) {
		this.entityID = entityId;
		this.name = name;
	}

	public int getEntityID() {
		return entityID;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
