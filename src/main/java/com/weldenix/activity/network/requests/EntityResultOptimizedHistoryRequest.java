/*
 * Fetches simplified entity results updated since a given UTC timestamp, limited by a fetch size.
 * Both values are packed into an UpdatedEntityRequestHolder at construction.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntitySimple;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.UpdatedEntityRequestHolder;

public class EntityResultOptimizedHistoryRequest extends RetrofitSpiceRequest<EntitySimple.Results, WeldenixApiInterface>
{
   private UpdatedEntityRequestHolder request;

   public EntityResultOptimizedHistoryRequest(String lastUpdateUtc, int fetchSize)
   {
      super(EntitySimple.Results.class, WeldenixApiInterface.class);

      request = new UpdatedEntityRequestHolder(lastUpdateUtc, fetchSize);
   }

   @Override
   public EntitySimple.Results loadDataFromNetwork() throws Exception
   {
      return getService().getEntitySearchResultsSimpleUpdated(request);
   }

   public Object getCacheKey()
   {
      // The key is constant and ignores the timestamp and fetch size, so every instance maps to
      // the same cache entry.
      return "optimized-history";
   }

   public long getCacheDuration()
   {
      return -1L;
   }
}
