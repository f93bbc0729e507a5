package com.weldenix.activity.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data holder with the same field layout and accessors as Member. It shares no type with Member,
 * so one cannot be passed where the other is expected. Every accessor reads or writes one field
 * with no checks.
 */
public class Owner {

	/**
	 * This field, name and entityHashID are null until set. No default value is applied.
	 */
	private String __type;
	/**
	 * int fields default to 0 and booleans to false. A value that was never set looks the same as
	 * a real 0 or false.
	 */
	private int customerCredentials;
	private int entityID;
	private String name;
	/**
	 * These fields are typed as Object and accept anything, including null. Check the runtime type
	 * of a getter's result before casting it.
	 */
	private Object email;
	private Object password;
	private Object googlePlusID;
	/**
	 * Salt and hash are independent fields. Setting one leaves the other as it was.
	 */
	private Object passwordSHA256Salt;
	private Object passwordSHA256Hash;
	/**
	 * Every List field starts as an empty list. Its getter only returns null after a setter has
	 * been given null.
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
	 * Holds named values that have no field of their own. It is created once and never reassigned,
	 * so its getter never returns null.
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
		// The list returned here is the stored one, not a copy. Changes made by the caller alter
		// this owner.
		return alternateEmails;
	}

	/**
	 * 
	 * @param alternateEmails
	 * The alternateEmails
	 */
	public void setAlternateEmails(List<Object> alternateEmails) {
		// Keeps a reference to the caller's list. Later changes made by the caller appear here,
		// and null is stored as given.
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
		// Like alternateEmails, this hands out the live list.
		return credentials;
	}

	/**
	 * 
	 * @param credentials
	 * The credentials
	 */
	public void setCredentials(List<Object> credentials) {
		// Swaps in a new list reference. Nothing from the previous list is kept.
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
		// Returns the live list. Editing it edits this owner's custom fields.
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
	 * Hands out the live map. Caller edits to it go straight into this object.
	 */
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	/**
	 * Stores value under name and replaces any earlier value for the same name. HashMap allows a
	 * null name and a null value here.
	 */
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}
