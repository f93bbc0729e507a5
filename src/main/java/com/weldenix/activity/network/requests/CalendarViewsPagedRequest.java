/*
 * Loads one page of calendar views and enriches each item before returning the page. After the
 * paged call, every Lead-type view gets its value and lead ID from a separate getLead call. When
 * setRetrieveParentObject has been called, each view with a nonzero parent entry ID also gets that
 * entry attached. Paging is driven by incrementStartIndex, which advances the shared holder
 * between executions.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.GeneralRequestHolder;
import com.weldenix.activity.network.holders.GetItemRequest;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;

import java.util.concurrent.CountDownLatch;

public class CalendarViewsPagedRequest extends RetrofitSpiceRequest<PagedCalendarViewResponse, WeldenixApiInterface>
{
   private CalendarViewRequestHolder requestHolder;
   private CountDownLatch latch;
   /**
    * Starts false and only setRetrieveParentObject changes it; it must be set before the request
    * runs to affect the load.
    */
   private boolean retrieveParentObject;

   public CalendarViewsPagedRequest(CalendarViewRequestHolder requestHolder)
   {
      super(PagedCalendarViewResponse.class, WeldenixApiInterface.class);
      this.requestHolder = requestHolder;
   }

   public CalendarViewsPagedRequest(CalendarViewRequestHolder requestHolder, CountDownLatch latch)
   {
      super(PagedCalendarViewResponse.class, WeldenixApiInterface.class);
      this.requestHolder = requestHolder;
      this.latch = latch;
   }

   @Override
   public PagedCalendarViewResponse loadDataFromNetwork() throws Exception
   {
      if (latch != null)
         latch.await();

      PagedCalendarViewResponse response = getService().getCalendarViewsPaged(new GeneralRequestHolder(requestHolder));

      // A zero record count or a null result list skips enrichment, and the response is returned
      // as received.
      if (response.getRecordCount() > 0 && response.getResults() != null)
      {
         for (CalendarView data : response.getResults())
         {
            // Set the lead values from a calendar view.
            if (data.getType() == ECalendarDataType.Lead.getType())
            {
               // One extra service call per Lead item, so a page holding 20 leads costs 21 calls
               // in total.
               LeadResponse leadResponse = getService().getLead(new GetLeadRequestHolder(data.getPrimaryKey()));
               data.setValue(leadResponse.getValue());
               data.setLeadId(leadResponse.getLeadID());
            }

            // A parent ID of 0 means no parent and no getEntry call; otherwise the parent ID is
            // sent with false in a GetItemRequest.
            if (retrieveParentObject && data.getEntryIDParent() != 0)
            {
               // Retrieve the parent entry object of this item.
               EntrySearchResponse entryResponse = getService().getEntry(new GetItemRequest(data.getEntryIDParent(), false));

               data.setParentEntry(entryResponse);
            }
         }
      }

      return response;
   }

   public Object getCacheKey()
   {
      return "calendar-data-response" + requestHolder.toString();
   }

   public long getCacheDuration()
   {
      return -1L;
   }

   public void incrementStartIndex()
   {
      // Advances by one page: start 0 with fetch size 25 becomes 25, then 50. The holder is
      // changed in place, so the next load and the next getCacheKey call read the updated holder.
      requestHolder.setStartIndex(requestHolder.getStartIndex() + requestHolder.getFetchSize());
   }

   /**
    * One-way switch; nothing on this instance turns parent retrieval back off.
    */
   public void setRetrieveParentObject()
   {
      this.retrieveParentObject = true;
   }
}
