package com.weldenix.activity.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain data holder for one member record. Every accessor reads or writes exactly one field, with
 * no validation, copying or conversion, so whatever a caller stores is exactly what later callers
 * get back.
 */
public class Member {

	/**
	 * String fields such as this one, name and entityHashID start as null and stay null until a
	 * setter is called.
	 */
	private String __type;
	/**
	 * Numeric fields start at 0 and boolean fields at false. An unset value therefore cannot be
	 * told apart from a real 0 or false.
	 */
	private int customerCredentials;
	private int entityID;
	private String name;
	/**
	 * Object-typed fields accept any value, including null. Callers must check the runtime type
	 * before casting what the getters return.
	 */
	private Object email;
	private Object password;
	private Object googlePlusID;
	/**
	 * Salt and hash are stored as two separate, untyped values. Setting one never updates or
	 * clears the other.
	 */
	private Object passwordSHA256Salt;
	private Object passwordSHA256Hash;
	/**
	 * List fields start as empty lists, so their getters return non-null until a setter is given
	 * null.
	 */
	private List<Object> alternateEmails = new ArrayList<Object>();
	private Object alternateWebsites;
	private Object language;
	private List<Object> credentials = new ArrayList<Object>();
	private int recipientFlags;
	private Object website;
	private Object openID;
	private int flags;
	private Object dateLastModifiedString;
	private Object currencyIso4217;
	private boolean delete;
	private boolean removeParentLinks;
	private int ownerID;
	private Object createdBy;
	private List<Object> customFields = new ArrayList<Object>();
	private List<Object> tags = new ArrayList<Object>();
	private int supplierRate;
	private int supplierUnit;
	private List<Object> userGroups = new ArrayList<Object>();
	private String entityHashID;
	private Object linkedInID;
	private Object linkedInUrl;
	private Object twitterID;
	private Object twitterName;
	private Object twitterUrl;
	private Object facebookID;
	private Object facebookName;
	private Object facebookUrl;
	private Object industryType;
	private Object googlePlusSocialID;
	private Object googlePlusSocialUrl;
	private int objectID;
	/**
	 * Catch-all for named values that have no dedicated field. It starts empty and is never
	 * replaced, so getAdditionalProperties never returns null.
	 */
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * @return
	 * The __type
	 */
	public String get__type() {
		return __type;
	}

	/**
	 * 
	 * @param __type
	 * The __type
	 */
	public void set__type(String __type) {
		this.__type = __type;
	}

	/**
	 * 
	 * @return
	 * The customerCredentials
	 */
	public int getCustomerCredentials() {
		return customerCredentials;
	}

	/**
	 * 
	 * @param customerCredentials
	 * The customerCredentials
	 */
	public void setCustomerCredentials(int customerCredentials) {
		this.customerCredentials = customerCredentials;
	}

	/**
	 * 
	 * @return
	 * The entityID
	 */
	public int getEntityID() {
		return entityID;
	}

	/**
	 * 
	 * @param entityID
	 * The entityID
	 */
	public void setEntityID(int entityID) {
		this.entityID = entityID;
	}

	/**
	 * 
	 * @return
	 * The name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @param name
	 * The name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 
	 * @return
	 * The email
	 */
	public Object getEmail() {
		return email;
	}

	/**
	 * 
	 * @param email
	 * The email
	 */
	public void setEmail(Object email) {
		this.email = email;
	}

	/**
	 * 
	 * @return
	 * The password
	 */
	public Object getPassword() {
		return password;
	}

	/**
	 * 
	 * @param password
	 * The password
	 */
	public void setPassword(Object password) {
		this.password = password;
	}

	/**
	 * 
	 * @return
	 * The googlePlusID
	 */
	public Object getGooglePlusID() {
		return googlePlusID;
	}

	/**
	 * 
	 * @param googlePlusID
	 * The googlePlusID
	 */
	public void setGooglePlusID(Object googlePlusID) {
		this.googlePlusID = googlePlusID;
	}

	/**
	 * 
	 * @return
	 * The passwordSHA256Salt
	 */
	public Object getPasswordSHA256Salt() {
		return passwordSHA256Salt;
	}

	/**
	 * 
	 * @param passwordSHA256Salt
	 * The passwordSHA256Salt
	 */
	public void setPasswordSHA256Salt(Object passwordSHA256Salt) {
		this.passwordSHA256Salt = passwordSHA256Salt;
	}

	/**
	 * 
	 * @return
	 * The passwordSHA256Hash
	 */
	public Object getPasswordSHA256Hash() {
		return passwordSHA256Hash;
	}

	/**
	 * 
	 * @param passwordSHA256Hash
	 * The passwordSHA256Hash
	 */
	public void setPasswordSHA256Hash(Object passwordSHA256Hash) {
		this.passwordSHA256Hash = passwordSHA256Hash;
	}

	/**
	 * 
	 * @return
	 * The alternateEmails
	 */
	public List<Object> getAlternateEmails() {
		// Returns the stored list itself, not a copy. Adding or removing items through it changes
		// this member.
		return alternateEmails;
	}

	/**
	 * 
	 * @param alternateEmails
	 * The alternateEmails
	 */
	public void setAlternateEmails(List<Object> alternateEmails) {
		// Stores the caller's list by reference. Later changes to that list show up here, and
		// passing null makes the getter return null.
		this.alternateEmails = alternateEmails;
	}

	/**
	 * 
	 * @return
	 * The alternateWebsites
	 */
	public Object getAlternateWebsites() {
		return alternateWebsites;
	}

	/**
	 * 
	 * @param alternateWebsites
	 * The alternateWebsites
	 */
	public void setAlternateWebsites(Object alternateWebsites) {
		this.alternateWebsites = alternateWebsites;
	}

	/**
	 * 
	 * @return
	 * The language
	 */
	public Object getLanguage() {
		return language;
	}

	/**
	 * 
	 * @param language
	 * The language
	 */
	public void setLanguage(Object language) {
		this.language = language;
	}

	/**
	 * 
	 * @return
	 * The credentials
	 */
	public List<Object> getCredentials() {
		// As with alternateEmails, the returned list is the live one held by this member.
		return credentials;
	}

	/**
	 * 
	 * @param credentials
	 * The credentials
	 */
	public void setCredentials(List<Object> credentials) {
		// Replaces the whole list reference. Entries in the old list are not carried over.
		this.credentials = credentials;
	}

	/**
	 * 
	 * @return
	 * The recipientFlags
	 */
	public int getRecipientFlags() {
		return recipientFlags;
	}

	/**
	 * 
	 * @param recipientFlags
	 * The recipientFlags
	 */
	public void setRecipientFlags(int recipientFlags) {
		this.recipientFlags = recipientFlags;
	}

	/**
	 * 
	 * @return
	 * The website
	 */
	public Object getWebsite() {
		return website;
	}

	/**
	 * 
	 * @param website
	 * The website
	 */
	public void setWebsite(Object website) {
		this.website = website;
	}

	/**
	 * 
	 * @return
	 * The openID
	 */
	public Object getOpenID() {
		return openID;
	}

	/**
	 * 
	 * @param openID
	 * The openID
	 */
	public void setOpenID(Object openID) {
		this.openID = openID;
	}

	/**
	 * 
	 * @return
	 * The flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * 
	 * @param flags
	 * The flags
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * 
	 * @return
	 * The dateLastModifiedString
	 */
	public Object getDateLastModifiedString() {
		return dateLastModifiedString;
	}

	/**
	 * 
	 * @param dateLastModifiedString
	 * The dateLastModifiedString
	 */
	public void setDateLastModifiedString(Object dateLastModifiedString) {
		this.dateLastModifiedString = dateLastModifiedString;
	}

	/**
	 * 
	 * @return
	 * The currencyIso4217
	 */
	public Object getCurrencyIso4217() {
		return currencyIso4217;
	}

	/**
	 * 
	 * @param currencyIso4217
	 * The currencyIso4217
	 */
	public void setCurrencyIso4217(Object currencyIso4217) {
		this.currencyIso4217 = currencyIso4217;
	}

	/**
	 * 
	 * @return
	 * The delete
	 */
	public boolean isDelete() {
		return delete;
	}

	/**
	 * 
	 * @param delete
	 * The delete
	 */
	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	/**
	 * 
	 * @return
	 * The removeParentLinks
	 */
	public boolean isRemoveParentLinks() {
		return removeParentLinks;
	}

	/**
	 * 
	 * @param removeParentLinks
	 * The removeParentLinks
	 */
	public void setRemoveParentLinks(boolean removeParentLinks) {
		this.removeParentLinks = removeParentLinks;
	}

	/**
	 * 
	 * @return
	 * The ownerID
	 */
	public int getOwnerID() {
		return ownerID;
	}

	/**
	 * 
	 * @param ownerID
	 * The ownerID
	 */
	public void setOwnerID(int ownerID) {
		this.ownerID = ownerID;
	}

	/**
	 * 
	 * @return
	 * The createdBy
	 */
	public Object getCreatedBy() {
		return createdBy;
	}

	/**
	 * 
	 * @param createdBy
	 * The createdBy
	 */
	public void setCreatedBy(Object createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * 
	 * @return
	 * The customFields
	 */
	public List<Object> getCustomFields() {
		// Returns the live list, so edits made by the caller change this member's custom fields
		// directly.
		return customFields;
	}

	/**
	 * 
	 * @param customFields
	 * The customFields
	 */
	public void setCustomFields(List<Object> customFields) {
		this.customFields = customFields;
	}

	/**
	 * 
	 * @return
	 * The tags
	 */
	public List<Object> getTags() {
		return tags;
	}

	/**
	 * 
	 * @param tags
	 * The tags
	 */
	public void setTags(List<Object> tags) {
		this.tags = tags;
	}

	/**
	 * 
	 * @return
	 * The supplierRate
	 */
	public int getSupplierRate() {
		return supplierRate;
	}

	/**
	 * 
	 * @param supplierRate
	 * The supplierRate
	 */
	public void setSupplierRate(int supplierRate) {
		this.supplierRate = supplierRate;
	}

	/**
	 * 
	 * @return
	 * The supplierUnit
	 */
	public int getSupplierUnit() {
		return supplierUnit;
	}

	/**
	 * 
	 * @param supplierUnit
	 * The supplierUnit
	 */
	public void setSupplierUnit(int supplierUnit) {
		this.supplierUnit = supplierUnit;
	}

	/**
	 * 
	 * @return
	 * The userGroups
	 */
	public List<Object> getUserGroups() {
		return userGroups;
	}

	/**
	 * 
	 * @param userGroups
	 * The userGroups
	 */
	public void setUserGroups(List<Object> userGroups) {
		this.userGroups = userGroups;
	}

	/**
	 * 
	 * @return
	 * The entityHashID
	 */
	public String getEntityHashID() {
		return entityHashID;
	}

	/**
	 * 
	 * @param entityHashID
	 * The entityHashID
	 */
	public void setEntityHashID(String entityHashID) {
		this.entityHashID = entityHashID;
	}

	/**
	 * 
	 * @return
	 * The linkedInID
	 */
	public Object getLinkedInID() {
		return linkedInID;
	}

	/**
	 * 
	 * @param linkedInID
	 * The linkedInID
	 */
	public void setLinkedInID(Object linkedInID) {
		this.linkedInID = linkedInID;
	}

	/**
	 * 
	 * @return
	 * The linkedInUrl
	 */
	public Object getLinkedInUrl() {
		return linkedInUrl;
	}

	/**
	 * 
	 * @param linkedInUrl
	 * The linkedInUrl
	 */
	public void setLinkedInUrl(Object linkedInUrl) {
		this.linkedInUrl = linkedInUrl;
	}

	/**
	 * 
	 * @return
	 * The twitterID
	 */
	public Object getTwitterID() {
		return twitterID;
	}

	/**
	 * 
	 * @param twitterID
	 * The twitterID
	 */
	public void setTwitterID(Object twitterID) {
		this.twitterID = twitterID;
	}

	/**
	 * 
	 * @return
	 * The twitterName
	 */
	public Object getTwitterName() {
		return twitterName;
	}

	/**
	 * 
	 * @param twitterName
	 * The twitterName
	 */
	public void setTwitterName(Object twitterName) {
		this.twitterName = twitterName;
	}

	/**
	 * 
	 * @return
	 * The twitterUrl
	 */
	public Object getTwitterUrl() {
		return twitterUrl;
	}

	/**
	 * 
	 * @param twitterUrl
	 * The twitterUrl
	 */
	public void setTwitterUrl(Object twitterUrl) {
		this.twitterUrl = twitterUrl;
	}

	/**
	 * 
	 * @return
	 * The facebookID
	 */
	public Object getFacebookID() {
		return facebookID;
	}

	/**
	 * 
	 * @param facebookID
	 * The facebookID
	 */
	public void setFacebookID(Object facebookID) {
		this.facebookID = facebookID;
	}

	/**
	 * 
	 * @return
	 * The facebookName
	 */
	public Object getFacebookName() {
		return facebookName;
	}

	/**
	 * 
	 * @param facebookName
	 * The facebookName
	 */
	public void setFacebookName(Object facebookName) {
		this.facebookName = facebookName;
	}

	/**
	 * 
	 * @return
	 * The facebookUrl
	 */
	public Object getFacebookUrl() {
		return facebookUrl;
	}

	/**
	 * 
	 * @param facebookUrl
	 * The facebookUrl
	 */
	public void setFacebookUrl(Object facebookUrl) {
		this.facebookUrl = facebookUrl;
	}

	/**
	 * 
	 * @return
	 * The industryType
	 */
	public Object getIndustryType() {
		return industryType;
	}

	/**
	 * 
	 * @param industryType
	 * The industryType
	 */
	public void setIndustryType(Object industryType) {
		this.industryType = industryType;
	}

	/**
	 * 
	 * @return
	 * The googlePlusSocialID
	 */
	public Object getGooglePlusSocialID() {
		return googlePlusSocialID;
	}

	/**
	 * 
	 * @param googlePlusSocialID
	 * The googlePlusSocialID
	 */
	public void setGooglePlusSocialID(Object googlePlusSocialID) {
		this.googlePlusSocialID = googlePlusSocialID;
	}

	/**
	 * 
	 * @return
	 * The googlePlusSocialUrl
	 */
	public Object getGooglePlusSocialUrl() {
		return googlePlusSocialUrl;
	}

	/**
	 * 
	 * @param googlePlusSocialUrl
	 * The googlePlusSocialUrl
	 */
	public void setGooglePlusSocialUrl(Object googlePlusSocialUrl) {
		this.googlePlusSocialUrl = googlePlusSocialUrl;
	}

	/**
	 * 
	 * @return
	 * The objectID
	 */
	public int getObjectID() {
		return objectID;
	}

	/**
	 * 
	 * @param objectID
	 * The objectID
	 */
	public void setObjectID(int objectID) {
		this.objectID = objectID;
	}

	/**
	 * Returns the live map rather than a copy. Puts or removes made through it affect this object.
	 */
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	/**
	 * Adds or replaces the value stored under name, so a repeated name overwrites the earlier
	 * value. The backing HashMap also accepts a null name and a null value.
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
