/*
 * Loads one page of entry search results in view order, wrapping the
 * PagedEntrySearch2ViewOrderRequestHolder in a GeneralRequestHolder for each call. No latch is
 * involved. incrementStartIndex advances the same holder by one fetch size, so the next execution
 * asks for the following page.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.PagedEntrySearchResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GeneralRequestHolder;
import com.weldenix.activity.network.holders.PagedEntrySearch2ViewOrderRequestHolder;

public class EntrySearchPagedRequest extends RetrofitSpiceRequest<PagedEntrySearchResponse, WeldenixApiInterface>
{
   private PagedEntrySearch2ViewOrderRequestHolder requestHolder;

   public EntrySearchPagedRequest(PagedEntrySearch2ViewOrderRequestHolder requestHolder)
   {
      super(PagedEntrySearchResponse.class, WeldenixApiInterface.class);
      this.requestHolder = requestHolder;
   }

   @Override
   public PagedEntrySearchResponse loadDataFromNetwork() throws Exception
   {
      return getService().getEntrySearchResultsWithViewOrder(new GeneralRequestHolder(requestHolder));
   }

   public Object getCacheKey()
   {
      return "entities-paged" + requestHolder.toString();
   }

   public long getCacheDuration()
   {
      return -1L;
   }

   public void incrementStartIndex()
   {
      // Start 100 with fetch size 25 becomes 125.
      requestHolder.setStartIndex(requestHolder.getStartIndex() + requestHolder.getFetchSize());
   }
}
