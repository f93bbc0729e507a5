package com.weldenix.activity.models;

import android.nfc.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain data holder for a user record with a getter and setter per field. No accessor validates,
 * converts or copies its value.
 */
public class User {

    /**
     * The double underscore is part of the name and is kept in the accessors get__type and
     * set__type.
     */
    private String __type;
    private int customerCredentials;
    /**
     * EntityID and Flags are capitalised, unlike the other fields. The accessors hide this, but
     * anything that reads fields by name sees the capitalised form.
     */
    private int EntityID;
    private int objectID;
    private String name;
    private String email;
    /**
     * Typed Object, like the social-network, language, currency and createdBy fields. It holds
     * whatever is assigned with no type check, so callers must test the type before casting.
     */
    private Object password;
    private Object googlePlusID;
    /**
     * List fields start empty, so their getters return a non-null list until a setter is called
     * with null.
     */
    private List<Object> alternateWebsites = new ArrayList<Object>();
    private Object language;
    private List<Object> credentials = new ArrayList<Object>();
    private int recipientFlags;
    private String website;
    private Object openID;
    private int Flags;
    /**
     * Kept as the raw string. Nothing in this class parses it as a date.
     */
    private String dateLastModifiedString;
    private Object currencyIso4217;
    private boolean delete;
    private boolean removeParentLinks;
    private int ownerID;
    private Object createdBy;
    /**
     * Tag here is android.nfc.Tag, as imported at the top of the file.
     */
    private List<Tag> tags = new ArrayList<Tag>();
    private int supplierRate;
    private int supplierUnit;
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
    /**
     * Holds name/value pairs that have no dedicated field. It starts empty and is never replaced,
     * so it is never null.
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
     * The EntityID
     */
    public int getEntityID() {
        return EntityID;
    }

    /**
     *
     * @param EntityID
     * The EntityID
     */
    public void setEntityID(int EntityID) {
        this.EntityID = EntityID;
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
    public String getEmail() {
        return email;
    }

    /**
     *
     * @param email
     * The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     *
     * @return
     * The password
     */
    public Object getPassword() {
        // Returned exactly as stored, with no masking or conversion.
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
     * The alternateWebsites
     */
    public List<Object> getAlternateWebsites() {
        // Returns the stored list itself, so adding to or removing from it changes this User.
        return alternateWebsites;
    }

    /**
     *
     * @param alternateWebsites
     * The alternateWebsites
     */
    public void setAlternateWebsites(List<Object> alternateWebsites) {
        // Stores the given list itself, not a copy. Later changes by the caller show through here,
        // and null is accepted.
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
        // Returns the live list, as with alternateWebsites.
        return credentials;
    }

    /**
     *
     * @param credentials
     * The credentials
     */
    public void setCredentials(List<Object> credentials) {
        // Stores the given list, not a copy. Passing null makes getCredentials return null.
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
    public String getWebsite() {
        return website;
    }

    /**
     *
     * @param website
     * The website
     */
    public void setWebsite(String website) {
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
     * The Flags
     */
    public int getFlags() {
        return Flags;
    }

    /**
     *
     * @param Flags
     * The Flags
     */
    public void setFlags(int Flags) {
        this.Flags = Flags;
    }

    /**
     *
     * @return
     * The dateLastModifiedString
     */
    public String getDateLastModifiedString() {
        return dateLastModifiedString;
    }

    /**
     *
     * @param dateLastModifiedString
     * The dateLastModifiedString
     */
    public void setDateLastModifiedString(String dateLastModifiedString) {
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
     * The tags
     */
    public List<Tag> getTags() {
        // Returns the live list. Edits made through it change this User's tags.
        return tags;
    }

    /**
     *
     * @param tags
     * The tags
     */
    public void setTags(List<Tag> tags) {
        // Stores the caller's list, not a copy. Null is accepted and then returned by getTags.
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
     * Returns the live map, so writes through it change this User just as setAdditionalProperty
     * does.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * A second call with the same name replaces the earlier value. HashMap also accepts a null
     * name or a null value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
