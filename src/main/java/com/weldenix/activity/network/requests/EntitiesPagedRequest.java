/*
 * Loads one page of entity search results, choosing among three service endpoints by requestType:
 * NORMAL, SIMPLE or SIMPLE_NO_FILTER. Each endpoint receives the same EntityRequestHolder wrapped
 * in a GeneralRequestHolder. The type is NORMAL (0) until setRequestType changes it.
 * incrementStartIndex moves the shared holder on by one page between executions.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.PagedEntityResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.EntityRequestHolder;
import com.weldenix.activity.network.holders.GeneralRequestHolder;

import java.util.concurrent.CountDownLatch;

public class EntitiesPagedRequest extends RetrofitSpiceRequest<PagedEntityResponse,WeldenixApiInterface>
{
   public static final int NORMAL = 0;
   public static final int SIMPLE = 1;
   public static final int SIMPLE_NO_FILTER = 2;

   private EntityRequestHolder requestHolder;
   private CountDownLatch latch;
   /**
    * Holds one of the three constants; any other value reaches the default branch.
    */
   private int requestType;

   public EntitiesPagedRequest(EntityRequestHolder requestHolder)
   {
      super(PagedEntityResponse.class, WeldenixApiInterface.class);
      this.requestHolder = requestHolder;
   }

   public EntitiesPagedRequest(EntityRequestHolder requestHolder, CountDownLatch latch)
   {
      super(PagedEntityResponse.class, WeldenixApiInterface.class);
      this.requestHolder = requestHolder;
      this.latch = latch;
   }

   @Override
   public PagedEntityResponse loadDataFromNetwork() throws Exception
   {
      if(latch != null)
         latch.await();

      // This starting value is returned only when requestType matches no case, for example 3, so
      // the result is an empty response rather than null.
      PagedEntityResponse response = new PagedEntityResponse();

      switch (requestType)
      {
         case NORMAL:
            response = getService().getEntitySearchResults(new GeneralRequestHolder(requestHolder));
            break;
         case SIMPLE:
            response = getService().getEntitySearchResultsSimple(new GeneralRequestHolder(requestHolder));
            break;
         case SIMPLE_NO_FILTER:
            response = getService().getEntitySearchResultsNoFilterSimple(new GeneralRequestHolder(requestHolder));
            break;
         default:
            // Unknown type: an empty response is returned
            break;
      }

      return response;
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
      // One page forward: start 0 with fetch size 50 becomes 50.
      requestHolder.setStartIndex(requestHolder.getStartIndex() + requestHolder.getFetchSize());
   }

   /**
    * Read only inside loadDataFromNetwork, so it takes effect on the next load.
    */
   public void setRequestType(int requestType)
   {
      this.requestType = requestType;
   }
}
