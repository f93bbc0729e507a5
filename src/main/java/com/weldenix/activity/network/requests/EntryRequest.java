package com.weldenix.activity.network.requests;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetItemRequest;

/**
 * Cached for an hour under a key built from the entry ID and the detail level.
 */
public class EntryRequest extends RetrofitSpiceRequest<EntrySearchResponse, WeldenixApiInterface> implements com.weldenix.activity.data.network.requests.CachedRequest
{
   private int id;
   private boolean fullDetails;

   public EntryRequest(int id, boolean fullDetails)
   {
      super(EntrySearchResponse.class, WeldenixApiInterface.class);
      this.id = id;
      this.fullDetails = fullDetails;
   }

   @Override
   public EntrySearchResponse loadDataFromNetwork() throws Exception
   {
      return getService().getEntry(new GetItemRequest(id, fullDetails));
   }

   @Override
   public String getCacheKey()
   {
      // Brief and full loads of one entry use separate cache entries.
      return fullDetails ? "entry-" + id + "-full" : "entry-" + id;
   }

   @Override
   public long getCacheDuration()
   {
      return DurationInMillis.ONE_HOUR;
   }
}
