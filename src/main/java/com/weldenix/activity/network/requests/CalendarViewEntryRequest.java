/*
 * Returns the raw CalendarView.Results for a CalendarViewRequestHolder, wrapped in a
 * GeneralRequestHolder for the getCalendarViewData call. With the latch constructor, the call
 * waits until the latch is counted down to zero. With the one-argument constructor the latch stays
 * null and the call goes out at once.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.GeneralRequestHolder;

import java.util.concurrent.CountDownLatch;

public class CalendarViewEntryRequest extends RetrofitSpiceRequest<CalendarView.Results, WeldenixApiInterface>
{
   private CalendarViewRequestHolder request;
   private CountDownLatch latch;

   public CalendarViewEntryRequest(CalendarViewRequestHolder request)
   {
      super(CalendarView.Results.class, WeldenixApiInterface.class);
      this.request = request;
   }

   public CalendarViewEntryRequest(CalendarViewRequestHolder request, CountDownLatch latch)
   {
      super(CalendarView.Results.class, WeldenixApiInterface.class);
      this.request = request;
      this.latch = latch;

   }

   @Override
   public CalendarView.Results loadDataFromNetwork() throws Exception
   {
      // Blocks until other work releases the latch; an interrupt ends the load with
      // InterruptedException.
      if(latch != null)
         latch.await();

      return getService().getCalendarViewData(new GeneralRequestHolder(request));
   }

   public Object getCacheKey()
   {
      return "projects-list" + request.toString();
   }

}
