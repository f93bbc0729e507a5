/*
 * Builds the POST body for a paged, filtered calendar-entry search. Each field is serialized under
 * its @SerializedName key, so renaming a Java field does not change the request, but changing a
 * key does. Callers fill the holder through setters, and addFlag ORs bits into the flags mask.
 * setPeriod derives the from and to date strings from the current device time for one of the
 * period constants. startIndex and fetchSize together select the slice of results requested.
 */
package com.weldenix.activity.network.holders;

import com.google.gson.annotations.SerializedName;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Used to convert query parameters into a POST body
 */
public class CalendarViewRequestHolder implements ISearchType
{

    /**
     * Page size used by the no-argument constructor; the two-argument constructor takes its own
     * size.
     */
    public final static int DEFAULT_FETCH_SIZE = 15;
    /**
     * Period codes accepted by setPeriod. The values are not in time order (PERIOD_ANY is 2,
     * UPCOMING_WEEK is 1), so compare them by constant, never by magnitude.
     */
    public final static int PERIOD_ANY = 2;
    public final static int UPCOMING_WEEK = 1;
    public final static int PAST_WEEK = 3;
    public final static int PAST_MONTH = 4;
    public final static int PAST_YEAR = 5;
    public final static int START_OF_WEEK_TWO_WEEKS = 6;
    public final static int TWO_WEEKS_FROM_NOW = 7;

    /**
     * false asks for the non-ascending order of the sort column.
     */
    @SerializedName("SortAsc")
    private boolean sortAsc = false;
    @SerializedName("Sort")
    private String sort = ESort.DateLastModified.getValue();
    @SerializedName("LeadID_Related")
    private int leadIDRelated;
    /**
     * Bit mask built up through addFlag; 0 means no bits are set.
     */
    @SerializedName("Flags")
    private int flags;
    @SerializedName("EntryID_Parent")
    private int entryIDParent;
    /**
     * Paired with fetchSize; for example, startIndex 30 with fetchSize 15 asks for the 15 results
     * after the first 30.
     */
    @SerializedName("StartIndex")
    private int startIndex = 0;
    @SerializedName("FetchSize")
    private int fetchSize;
    @SerializedName("Types")
    private int types;
    @SerializedName("EntityID_MemberOrOwner")
    private int entityIDMemberOrOwner;
    @SerializedName("SearchKeywords")
    private String searchKeywords;
    /**
     * Sent exactly as stored. setPeriod writes these either through DateTimeUtils with the pattern
     * yyyy-MM-dd HH:mm:ss or by hand-built unpadded concatenation, and PERIOD_ANY sets both to
     * empty strings.
     */
    @SerializedName("PeriodFromUtc")
    private String periodFromUtc;
    @SerializedName("PeriodToUtc")
    private String periodToUtc;
    /**
     * Stays null unless set, and Gson by default leaves null fields out of the body; the same
     * applies to searchKeywords, supportCaseStatuses and unset period strings.
     */
    @SerializedName("CalendarIDs")
    private ArrayList<Integer> calendarIDs;
    @SerializedName("SupportCaseStatuses")
    private List<Integer> supportCaseStatuses;
    @SerializedName("EntityID_Relation")
    private int entityIdRelation;


    /**
     * Leaves types and all ids at 0, sorts descending by last-modified, and pages from index 0
     * with 15 results.
     */
    public CalendarViewRequestHolder() {
        super();
        fetchSize = DEFAULT_FETCH_SIZE;
    }

    /**
     * Sets only the page size and the type filter. Sort, startIndex and the other defaults still
     * come from the field initializers, which run before any constructor body.
     */
    public CalendarViewRequestHolder(int size, int type){
        fetchSize = size;
        types = type;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public int getLeadIDRelated() {
        return leadIDRelated;
    }

    public void setLeadIDRelated(int leadIDRelated) {
        this.leadIDRelated = leadIDRelated;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public int getEntryIDParent() {
        return entryIDParent;
    }

    public void setEntryIDParent(int entryIDParent) {
        this.entryIDParent = entryIDParent;
    }

    public int getEntityIDMemberOrOwner() {
        return entityIDMemberOrOwner;
    }

    public void setEntityIDMemberOrOwner(int entityIDMemberOrOwner) {
        this.entityIDMemberOrOwner = entityIDMemberOrOwner;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }

    public void setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getTypes() {
        return types;
    }

    public void setTypes(int types) {
        this.types = types;
    }

    public String getSearchKeywords() {
        return searchKeywords;
    }

    public void setSearchKeywords(String searchKeywords) {
        this.searchKeywords = searchKeywords;
    }

    public String getPeriodFromUtc() {
        return periodFromUtc;
    }

    public void setPeriodFromUtc(String periodFromUtc) {
        this.periodFromUtc = periodFromUtc;
    }

    /**
     * Formats the calendar's current time with the pattern yyyy-MM-dd HH:mm:ss; cal must be
     * non-null, since cal.getTime() is called on it.
     */
    public void setPeriodFromUtc(Calendar cal) {
       this.periodFromUtc = DateTimeUtils.dateToDisplayDateFormat(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public String getPeriodToUtc() {
        return periodToUtc;
    }

    public void setPeriodToUtc(String periodToUtc) {
        this.periodToUtc = periodToUtc;
    }
    
    /**
     * Same conversion as setPeriodFromUtc(Calendar), applied to the upper bound.
     */
    public void setPeriodToUtc(Calendar cal) {
       this.periodToUtc = DateTimeUtils.dateToDisplayDateFormat(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public ArrayList<Integer> getCalendarIDs() {
        return calendarIDs;
    }

    public void setCalendarIDs(ArrayList<Integer> calendarIDs) {
        this.calendarIDs = calendarIDs;
    }
    
    /**
     * Sets the period bounds for one of the period constants of this class.
     *
     * @param periodType one of the period constants
     */
    public void setPeriod(int periodType) {
      
       // All periods are measured from the device clock in its default time zone and locale. An
       // unknown periodType matches no case and leaves both bounds unchanged.
       Calendar cal = Calendar.getInstance();
       switch(periodType) {
           case UPCOMING_WEEK:
                // Hand-built and unpadded: Calendar.MONTH is 0-based, hence the +1, so March
                // prints as 3, and a time of 9:05 prints as 9:5:00.
                this.periodFromUtc = cal.get(Calendar.YEAR)  + "-" + (cal.get(Calendar.MONTH) + 1 ) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + "00";
                // The end is midnight at the start of the same weekday next week; a request on a
                // Tuesday afternoon ends at 00:00:00 the following Tuesday.
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                 this.periodToUtc = cal.get(Calendar.YEAR)  + "-" + (cal.get(Calendar.MONTH) + 1)  + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + "00:00" + ":" + "00";

               break;
           case PERIOD_ANY:
                this.periodFromUtc = "";
                this.periodToUtc = "";
                break;
           case PAST_WEEK:
                // The upper bound is taken as the current time before cal is moved back, so this
                // line must stay ahead of the add.
                this.periodToUtc = DateTimeUtils.dateToDisplayDateFormat(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
                 // The midnight reset below does not change the hand-built string, which writes
                 // 00:00:00 literally; the lower bound is the start of the day seven days ago.
                 cal.add(Calendar.WEEK_OF_YEAR, -1);
                 cal.set(Calendar.HOUR_OF_DAY, 0);
                 cal.clear(Calendar.MINUTE);
                 cal.clear(Calendar.SECOND);
                 cal.clear(Calendar.MILLISECOND);

                this.periodFromUtc = cal.get(Calendar.YEAR)  + "-" + (cal.get(Calendar.MONTH) + 1)  + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + "00:00" + ":" + "00";

                 break;
           case PAST_MONTH:
               this.periodToUtc = cal.get(Calendar.YEAR)  + "-" + (cal.get(Calendar.MONTH) + 1 ) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + "00";
               // Calendar.add clamps to the shorter month: going back from the 31st into a 30-day
               // month gives the 30th.
               cal.add(Calendar.MONTH, -1);
               this.periodFromUtc = cal.get(Calendar.YEAR)  + "-" + (cal.get(Calendar.MONTH) +1)   + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + "00:00" + ":" + "00";

                break;
           case PAST_YEAR:
               this.periodToUtc = cal.get(Calendar.YEAR)  + "-" + (cal.get(Calendar.MONTH) +1 ) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + "00";
               // A leap-day start clamps to the 28th of February in the previous year.
               cal.add(Calendar.YEAR, -1);
               this.periodFromUtc = cal.get(Calendar.YEAR)  + "-" + (cal.get(Calendar.MONTH) +1)  + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + "00:00" + ":" + "00";

                break;
           case START_OF_WEEK_TWO_WEEKS:
                // Resets to midnight first, so the lower bound is exactly 00:00:00.
                cal.set(Calendar.HOUR_OF_DAY, 0);
                 cal.clear(Calendar.MINUTE);
                 cal.clear(Calendar.SECOND);
                 cal.clear(Calendar.MILLISECOND);

                // getFirstDayOfWeek depends on the default locale, so the range starts on that
                // locale's first weekday of the current week.
                int i = cal.getFirstDayOfWeek();
                cal.set(Calendar.DAY_OF_WEEK, i);
                this.periodFromUtc =  DateTimeUtils.dateToDisplayDateFormat(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
                 // Moves two weeks on, then back one second, so the upper bound is 23:59:59 on the
                 // last day of the 14-day range; a range starting Monday 00:00:00 ends Sunday
                 // 23:59:59 of the following week.
                 cal.add(Calendar.WEEK_OF_YEAR, 2);

                 cal.add(Calendar.SECOND,-1);
                this.periodToUtc = DateTimeUtils.dateToDisplayDateFormat(cal.getTime(), "yyyy-MM-dd HH:mm:ss");

                break;
           case TWO_WEEKS_FROM_NOW:
                 // Same shape as the case above but anchored at today's midnight: the range runs
                 // from today 00:00:00 to 23:59:59 on the 13th day after.
                 cal.set(Calendar.HOUR_OF_DAY, 0);
                 cal.clear(Calendar.MINUTE);
                 cal.clear(Calendar.SECOND);
                 cal.clear(Calendar.MILLISECOND);
               
                this.periodFromUtc = DateTimeUtils.dateToDisplayDateFormat(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
                 cal.add(Calendar.WEEK_OF_YEAR, 2);

                 cal.add(Calendar.SECOND,-1);
                this.periodToUtc = DateTimeUtils.dateToDisplayDateFormat(cal.getTime(), "yyyy-MM-dd HH:mm:ss");

                break;

       }
    }


    @Override
    public String toString(){
        // Concatenates without separators and leaves out sortAsc, leadIDRelated, calendarIDs,
        // supportCaseStatuses and entityIdRelation. Holders that differ only in those fields give
        // the same string.
        return "sort-" + sort + "flags-" +  flags + "entryIDParent-" + entryIDParent + "entityId-" + entityIDMemberOrOwner + "types-" + types + "searchKeywords-" + searchKeywords + "periodFromUtc-" + periodFromUtc + "periodToUtc-" + periodToUtc + "startIndex-" + startIndex + "fetchSize-" + fetchSize;
    }

    public List<Integer> getSupportCaseStatuses() {
        return supportCaseStatuses;
    }

    public void setSupportCaseStatuses(List<Integer> supportCaseStatuses) {
        this.supportCaseStatuses = supportCaseStatuses;
    }

    /**
     * The entity_id of the entity to search on
     */
    public int getEntityIdRelation() {
        return entityIdRelation;
    }

    public void setEntityIdRelation(int entityIdRelation) {
        this.entityIdRelation = entityIdRelation;
    }

    /**
     * ORs a bit into the mask: flags 1 followed by addFlag(4) gives 5, and adding 4 again leaves
     * 5.
     */
    public void addFlag(int flag)
    {
        flags |= flag;
    }


    public static class Builder {

        private int entryIDParent;
        private int leadIDRelated;
        private int types;
        private String searchKeywords;
        private int entityIDMemberOrOwner;

        private String periodFromUtc = "";
        private String periodToUtc = "";
        private ArrayList<Integer> calendarIDs;
        private String sort = ESort.DateCreated.getValue();
        private boolean sortAsc = false;
        private int startIndex;
        private int fetchSize;
        private int flags = EFlags.AllItems.getValue();

        public Builder(int entryIDParent) {
        }

    }



}
