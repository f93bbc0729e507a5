/*
 * Fetches calendar view data for one CalendarViewRequestHolder and turns each returned
 * CalendarView into an ActivityStreamItem. The items are collected in the order the service
 * returns them into an ActivityStreamItem.List. The holder is wrapped in a new
 * GeneralRequestHolder on every load, and its toString also feeds the cache key.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.ActivityStreamItem;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.GeneralRequestHolder;

import com.weldenix.activity.models.CalendarView;

public class ActivityStreamItemRequest extends RetrofitSpiceRequest<ActivityStreamItem.List, WeldenixApiInterface>
{
   private CalendarViewRequestHolder request;

   public ActivityStreamItemRequest(CalendarViewRequestHolder request)
   {
      super(ActivityStreamItem.List.class, WeldenixApiInterface.class);
      this.request = request;
   }


   @Override
   public ActivityStreamItem.List loadDataFromNetwork() throws Exception
   {
      ActivityStreamItem.List activityStreamItems = new ActivityStreamItem.List();

      // An empty result gives an empty list, not null; each view is converted by its own
      // extractActivityStreamItem.
      for (CalendarView data : getService().getCalendarViewData(new GeneralRequestHolder(request)))
         activityStreamItems.add(data.extractActivityStreamItem());

      return activityStreamItems;
   }

   public Object getCacheKey()
   {
      // Two requests share a key exactly when their holders' toString values match, so the key
      // depends on how the holder renders its fields.
      return "projects-list" + request.toString();
   }
}
