/*
 * Holds the search parameters for fetching entities, which Gson writes under the JSON keys given
 * in each @SerializedName. Callers build one with a constructor or one of the two preset
 * factories, then adjust it with setters before sending. It implements ISearchType, so it can be
 * the value wrapped by a general request. The SORT_ constants are the values for Sort, and the
 * FLAG_ constants are bits to OR into Flags.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

/**
 * Class that holds required GetEntity parameters
 */
public class EntityRequestHolder implements ISearchType{
    /**
     * Values for the Sort field; the "Name" string set by the three-argument constructor equals
     * SORT_NAME.
     */
    public static final String SORT_NAME="Name", SORT_NAME_ALPHANUMERIC="Name_AlphaNumeric", SORT_ENTITY_ID="EntityID", SORT_EMAIL="Email", SORT_COMPANY="Company",
            SORT_ROLE="Role", SORT_CREATION_DATE="CreationDate", SORT_VIEWED="Viewed", SORT_DATE_LAST_MODIFIED="DateLastModified";
    /**
     * Each nonzero flag is a distinct power of two, so flags combine with |: FLAG_CUSTOMER |
     * FLAG_COMPANY is 4 + 32 = 36. FLAG_ALL is 0, the same as setting no bits.
     */
    public static final int FLAG_ALL=0, FLAG_SALESLEAD=2, FLAG_CUSTOMER=4, FLAG_SUPPLIER=8, FLAG_SUBSCRIBER=16, FLAG_COMPANY=32, FLAG_PERSON=64, FLAG_EMPLOYEE=128,
            FLAG_NEXTOFKIN=256, FLAG_INACTIVE=512, FLAG_ENABLEENTRYALERTS=1024, FLAG_DISABLE_LOGIN=2048, FLAG_EMAIL_BOUNCED=4096, FLAG_XEROCONTACT=8192, FLAG_WORKGROUP=16384,FLAG_QUICKBOOKSCONTACT=65536, FLAG_DISABLEOWNERALERTS=32768;

    @SerializedName("Keywords")
    private String keywords;
    @SerializedName("Flags")
    private int flags;
    @SerializedName("NameOnly")
    private boolean nameOnly=true;
    @SerializedName("DirectoryLetter")
    private String directoryLetter="";
    @SerializedName("Ascending")
    private boolean ascending;
    @SerializedName("Sort")
    private String sort;
    @SerializedName("FetchSize")
    private int fetchSize;
    @SerializedName("StartIndex")
    private int startIndex=0;
    private int CompanyID;
    
    /**
     * Only include Active Contacts - default true
     */
    @SerializedName("OnlyActiveContacts")
    private boolean onlyActiveContacts=true;

    /**
     * Return combined tags with scan result
     */
    @SerializedName("IncludeTags")
    private boolean includeTags;
    
    /**
     * Simple call to fetch all entries
     */
	public EntityRequestHolder(int fetchSize) {
		// Only fetchSize is set here. The rest keep their field defaults: keywords and sort null,
		// flags 0, ascending false, nameOnly and onlyActiveContacts true, directoryLetter "",
		// startIndex 0 and includeTags false.
		this.fetchSize = fetchSize;
	}
    
    /**
     * Basic contact request holder
     */
    public EntityRequestHolder(int flags, String keywords, int fetchSize){
        this.flags = flags;
        this.keywords = keywords;
        this.fetchSize = fetchSize;
        // Restates the field defaults, and also sets ascending to true and sort to "Name";
        // includeTags stays false.
        nameOnly=true;
        directoryLetter="";
        ascending=true;
        sort = "Name";
        startIndex=0;
        onlyActiveContacts=true;
    }

    /**
     * The ten most recently viewed active contacts, newest first
     */
    public static EntityRequestHolder getMostRecentlyViewed(){
    	// Fetch size 10, sorted by SORT_VIEWED descending, with tags included; the nameOnly and
    	// onlyActiveContacts calls repeat values the fields already default to.
    	EntityRequestHolder requestHolderRecents = new EntityRequestHolder(10);
    	requestHolderRecents.setNameOnly(true);
    	requestHolderRecents.setAscending(false);
    	requestHolderRecents.setSort(EntityRequestHolder.SORT_VIEWED);
    	requestHolderRecents.setOnlyActiveContacts(true);
    	requestHolderRecents.setIncludeTags(true);
    	
    	return requestHolderRecents;
    }
    
    /**
     * Active contacts sorted by name, without tags
     */
    public static EntityRequestHolder getBulkMostRecent(int fetchSize) {
    	// Sorts by SORT_NAME ascending with tags off; keywords stay null and flags stay 0, so no
    	// keyword or flag filter is set.
    	EntityRequestHolder requestHolderRecents = new EntityRequestHolder(fetchSize);
    	requestHolderRecents.setNameOnly(true);
    	requestHolderRecents.setAscending(true);
    	requestHolderRecents.setSort(EntityRequestHolder.SORT_NAME);
    	requestHolderRecents.setOnlyActiveContacts(true);
    	requestHolderRecents.setIncludeTags(false);
    	
		return requestHolderRecents;
	}

	/**
     * The Search query
     */
    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Returns Specific EntityFlags OR'd together if required
     */
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns Contact Name Information Only (no addresses/contact options)
     */
    public boolean isNameOnly() {
        return nameOnly;
    }

    public void setNameOnly(boolean nameOnly) {
        this.nameOnly = nameOnly;
    }

    /**
     * Return Contacts that begin with a certain letter (A, B, C, #)
     */
    public String isDirectoryLetter() {
        return directoryLetter;
    }

    public void setDirectoryLetter(String directoryLetter) {
        this.directoryLetter = directoryLetter;
    }

    /**
     * Sort in ascending order
     */
    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * To sort - pass one of public class constants (i.e. SORT_NAME)
     */
    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    /**
     * The amount to fetch
     */
    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * The start index
     */
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /**
     * Returns the same field as isDirectoryLetter.
     */
    public String getDirectoryLetter() {
        return directoryLetter;
    }

    public boolean isOnlyActiveContacts() {
        return onlyActiveContacts;
    }

    public void setOnlyActiveContacts(boolean onlyActiveContacts) {
        this.onlyActiveContacts = onlyActiveContacts;
    }
    
    public boolean isIncludeTags() {
		return this.includeTags;
	}

    /**
     * Retrieves tags with contact list response
     */
	public void setIncludeTags(boolean includeTags) {
		this.includeTags = includeTags;
	}

	public void setCompanyID(int CompanyID) {
		this.CompanyID = CompanyID;
	}

}
