/*
 * Paging and filter settings for a notation list search. Each field is sent under the JSON name
 * given in its annotation. A new instance starts at index 0, fetches 15 items and asks for root
 * notations only. With Gson's default settings, keyword, filter and sort are left out while they
 * are null, but the id fields and the booleans are always sent, as 0 or false when unset.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;

/**
 * Object for specifying pagination search settings
 */
public class NotationRequestHolder implements ISearchType {

    /**
     * Accepted values for setFilter. The filter stays null until a value is set.
     */
    public static final String FILTER_FROM_ME = "FROM_ME";
    public static final String FILTER_INCLUDES_ME = "INCLUDES_ME";
    public static final String FILTER_FOLLOWING = "FOLLOWING";
    public static final String FILTER_REQUEST = "REQUEST";
    public static final String FILTER_LIKED_BY_ME = "LIKED_BY_ME";
    public static final String FILTER_ALL = "All";//note: differ in case from others

    @SerializedName("StartIndex")
    private int startIndex;
    /**
     * Starts at 15 unless setFetchSize changes it.
     */
    @SerializedName("FetchSize")
    private int fetchSize = 15;
    @SerializedName("Keyword")
    private String keyword;
    @SerializedName("Filter")
    private String filter;
    @SerializedName("EntryID")
    private int entryID;
    @SerializedName("EntityID_MemberOrOwner")
    private int entityId;
    @SerializedName("LeadID")
    private int leadId;
    @SerializedName("ArticleID")
    private int articleId;
    @SerializedName("Sort")
    private String sort;
    @SerializedName("UnreadOnly")
    private boolean unreadOnly;
    @SerializedName("RootOnly")
    private boolean rootOnly;

    /**
     * Only startIndex and rootOnly are set here; unreadOnly stays false, and entryID, entityId,
     * leadId and articleId stay 0.
     */
    public NotationRequestHolder() {
        setStartIndex(0);
        rootOnly = true;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getEntryID() {
        return entryID;
    }

    public void setEntryID(int entryID) {
        this.entryID = entryID;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public boolean isUnreadOnly() {
        return unreadOnly;
    }

    public void setUnreadOnly(boolean unreadOnly) {
        this.unreadOnly = unreadOnly;
    }

    public boolean isRootOnly() {
        return rootOnly;
    }

    public void setRootOnly(boolean rootOnly) {
        this.rootOnly = rootOnly;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    /**
     * Returns the leadId value as an int.
     */
    public int isLeadId() {
        return leadId;
    }

    public void setLeadId(int leadId) {
        this.leadId = leadId;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }
}
