/*
 * Loads one page of discussion notations for a NotationRequestHolder, wrapped in a
 * GetNotationListRequestHolder for getNotationResponse. The latch constructor holds the call until
 * the latch is released. incrementStartIndex moves the same holder to the next page between
 * executions.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.DiscussionResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetNotationListRequestHolder;
import com.weldenix.activity.network.holders.NotationRequestHolder;

import java.util.concurrent.CountDownLatch;

public class DiscussionsPagedRequest extends RetrofitSpiceRequest<DiscussionResponse,WeldenixApiInterface>
{
   private NotationRequestHolder request;
   private CountDownLatch latch;

   public DiscussionsPagedRequest(NotationRequestHolder request)
   {
      super(DiscussionResponse.class, WeldenixApiInterface.class);
      this.request = request;
   }

   public DiscussionsPagedRequest(NotationRequestHolder request, CountDownLatch latch)
   {
      super(DiscussionResponse.class, WeldenixApiInterface.class);
      this.request = request;
      this.latch = latch;
   }

   @Override
   public DiscussionResponse loadDataFromNetwork() throws Exception
   {
      if(latch != null)
         latch.await();

      // The wrapper is rebuilt from the current holder on each load, so it picks up start index
      // changes made since the previous run.
      DiscussionResponse response = getService().getNotationResponse(new GetNotationListRequestHolder(request));

      return response;
   }

   public Object getCacheKey()
   {
      return "notation-request-response" + request.toString();
   }

   public long getCacheDuration()
   {
      // A fixed -1 rather than one of the DurationInMillis spans used by single-item requests.
      return -1L;
   }

   public void incrementStartIndex()
   {
      // Adds one fetch size: start 40 with fetch size 20 becomes 60.
      request.setStartIndex(request.getStartIndex() + request.getFetchSize());
   }
}
