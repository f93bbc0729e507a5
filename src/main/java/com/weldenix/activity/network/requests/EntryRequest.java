package com.weldenix.activity.network.requests;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetItemRequest;

/**
 * Cached for an hour under a key built only from the entry ID.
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
      // Ignores fullDetails, so brief and full loads of one entry share a cache entry.
      return "entry-" + id;
   }

   @Override
   public long getCacheDuration()
   {
      return DurationInMillis.ONE_HOUR;
   }
}
