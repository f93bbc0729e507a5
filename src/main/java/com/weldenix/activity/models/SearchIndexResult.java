/*
 * Represents one search hit, tagged with an integer type code from the SEARCH_INDEX_TYPE
 * constants. That code drives every classifier here: getIconResId maps it to a drawable, and
 * isEntryType, isEntityType, isKnowledgeBaseArticle and isDocumentType sort it into groups.
 * Parceling moves only the ID and title. A result rebuilt from a Parcel therefore has type 0, so
 * it gets icon -1 and false from every classifier.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.R;

public class SearchIndexResult implements Parcelable {

    /**
     * Codes run from 0 to 28 with no gaps. Code 0 matches no case in getIconResId or in any
     * classifier.
     */
    public static final int SEARCH_INDEX_TYPE_ANY = 0;
    public static final int SEARCH_INDEX_TYPE_EVENT = 1;
    public static final int SEARCH_INDEX_TYPE_TODO = 2;
    public static final int SEARCH_INDEX_TYPE_JOURNAL = 3;
    public static final int SEARCH_INDEX_TYPE_INVOICE = 4;
    public static final int SEARCH_INDEX_TYPE_PROJECT = 5;
    public static final int SEARCH_INDEX_TYPE_SUPPORT_CASE = 6;
    public static final int SEARCH_INDEX_TYPE_DISBURSEMENT = 7;
    public static final int SEARCH_INDEX_TYPE_NOTATION = 8;
    public static final int SEARCH_INDEX_TYPE_MESSAGE = 9;
    public static final int SEARCH_INDEX_TYPE_SUBSCRIPTION = 10;
    public static final int SEARCH_INDEX_TYPE_PRODUCT = 11;
    public static final int SEARCH_INDEX_TYPE_DOCUMENT = 12;
    public static final int SEARCH_INDEX_TYPE_QUOTE = 13;
    public static final int SEARCH_INDEX_TYPE_CREDIT_INVOICE = 14;
    public static final int SEARCH_INDEX_TYPE_IM = 15;
    public static final int SEARCH_INDEX_TYPE_WITHDRAWAL = 16;
    public static final int SEARCH_INDEX_TYPE_DEPOSIT = 17;
    public static final int SEARCH_INDEX_TYPE_REFUND = 18;
    public static final int SEARCH_INDEX_TYPE_PERSON = 19;
    public static final int SEARCH_INDEX_TYPE_COMPANY = 20;
    public static final int SEARCH_INDEX_TYPE_EMPLOYEE = 21;
    public static final int SEARCH_INDEX_TYPE_LEAD = 22;
    public static final int SEARCH_INDEX_TYPE_BLOGPOST = 23;
    public static final int SEARCH_INDEX_TYPE_CATALOGITEM = 24;
    public static final int SEARCH_INDEX_TYPE_PROPOSAL = 25;
    public static final int SEARCH_INDEX_TYPE_ARTICLE = 26;
    public static final int SEARCH_INDEX_TYPE_WORKGROUP = 27;
    public static final int SEARCH_INDEX_TYPE_DISCUSSION = 28;

    private String Title;
    private int VeetroID;
    private int SearchIndexType;
    private float Score;
    private String Url;
    private int TypeFlags;
    private String AbstractHtml;
    private int VeetroBaseType;

    public static final Parcelable.Creator<SearchIndexResult> CREATOR = new Parcelable.Creator<SearchIndexResult>() {
        @Override
        public SearchIndexResult createFromParcel(Parcel source) {
            return new SearchIndexResult(source);
        }

        @Override
        public SearchIndexResult[] newArray(int size) {
            return new SearchIndexResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the ID and then the title, the same order writeToParcel uses.
     */
    public SearchIndexResult(Parcel in) {
        VeetroID = in.readInt();
        Title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(VeetroID);
        parcel.writeString(Title);
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String entityTitle) {
        this.Title = entityTitle;
    }

    public int getVeetroID() {
        return VeetroID;
    }

    public void setVeetroID(int entityID) {
        this.VeetroID = entityID;
    }

    public int getSearchIndexType() {
        return SearchIndexType;
    }

    public void setSearchIndexType(int searchIndexType) {
        this.SearchIndexType = searchIndexType;
    }

    @Override
    public String toString() {
        return Title + " " + VeetroID;
    }

    /**
     * Returns -1 when no icon applies, so callers must check for it before using the result as a
     * resource. That covers ANY, INVOICE, MESSAGE, SUBSCRIPTION, PRODUCT, QUOTE, CREDIT_INVOICE,
     * IM, WITHDRAWAL, DEPOSIT, REFUND, BLOGPOST and any unknown code. It also covers CATALOGITEM,
     * PROPOSAL and ARTICLE, whose cases break without assigning.
     */
    public int getIconResId() {
        int iconResId = -1;

        switch (SearchIndexType) {
            case SearchIndexResult.SEARCH_INDEX_TYPE_EVENT:
                iconResId = R.drawable.ic_events;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_TODO:
                iconResId = R.drawable.ic_tasks;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_JOURNAL:
                iconResId = R.drawable.ic_timesheets;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_PROJECT:
                iconResId = R.drawable.ic_projects;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_SUPPORT_CASE:
                iconResId = R.drawable.ic_cases;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_DISBURSEMENT:
                iconResId = R.drawable.ic_expenses;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_CATALOGITEM:
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_PROPOSAL:
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_ARTICLE:
                break;
            // Workgroups share the company icon, and employees below share the person icon, so the
            // icon alone does not tell those types apart.
            case SearchIndexResult.SEARCH_INDEX_TYPE_WORKGROUP:
                iconResId = R.drawable.ic_contact_type_company;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_NOTATION:
                iconResId = R.drawable.ic_notes;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_PERSON:
                iconResId = R.drawable.ic_contact_type_person;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_LEAD:
                iconResId = R.drawable.ic_leads;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_COMPANY:
                iconResId = R.drawable.ic_contact_type_company;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_DOCUMENT:
                iconResId = R.drawable.ic_attach;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_EMPLOYEE:
                iconResId = R.drawable.ic_contact_type_person;
                break;
            case SearchIndexResult.SEARCH_INDEX_TYPE_DISCUSSION:
                iconResId = R.drawable.ic_discussions;
                break;
        }
        return iconResId;
    }

    public boolean isKnowledgeBaseArticle() {
        return SearchIndexType == SearchIndexResult.SEARCH_INDEX_TYPE_ARTICLE;
    }

    /**
     * Eight codes count as entries: event, to-do, journal, project, support case, disbursement,
     * lead and discussion. For example, code 22 (LEAD) returns true while 19 (PERSON) returns
     * false.
     */
    public boolean isEntryType() {
        boolean retVal = false;

        switch (SearchIndexType) {
            case SearchIndexResult.SEARCH_INDEX_TYPE_EVENT:
            case SearchIndexResult.SEARCH_INDEX_TYPE_TODO:
            case SearchIndexResult.SEARCH_INDEX_TYPE_JOURNAL:
            case SearchIndexResult.SEARCH_INDEX_TYPE_PROJECT:
            case SearchIndexResult.SEARCH_INDEX_TYPE_SUPPORT_CASE:
            case SearchIndexResult.SEARCH_INDEX_TYPE_DISBURSEMENT:
            case SearchIndexResult.SEARCH_INDEX_TYPE_LEAD:
            case SearchIndexResult.SEARCH_INDEX_TYPE_DISCUSSION:
                retVal = true;
                break;
        }

        return retVal;
    }

    /**
     * Four codes count as entities: person, company, employee and workgroup. No code is both an
     * entry and an entity, and articles and documents fall in neither group; they have their own
     * checks.
     */
    public boolean isEntityType() {
        boolean retVal = false;

        switch (SearchIndexType) {
            case SearchIndexResult.SEARCH_INDEX_TYPE_PERSON:
            case SearchIndexResult.SEARCH_INDEX_TYPE_COMPANY:
            case SearchIndexResult.SEARCH_INDEX_TYPE_EMPLOYEE:
            case SearchIndexResult.SEARCH_INDEX_TYPE_WORKGROUP:
                retVal = true;
                break;
        }

        return retVal;
    }

    public boolean isDocumentType() {
        return SearchIndexType == SearchIndexResult.SEARCH_INDEX_TYPE_DOCUMENT;
    }

}
