package com.weldenix.activity.network.requests;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;

import java.util.concurrent.CountDownLatch;

/**
 * Cached for an hour under a key built from the company ID and the detail level.
 */
public class CompanyRequest extends RetrofitSpiceRequest<Company, WeldenixApiInterface> implements com.weldenix.activity.data.network.requests.CachedRequest
{
   private int id;
   private boolean fullDetails;
   private CountDownLatch latch;

   public CompanyRequest(int id)
   {
      super(Company.class, WeldenixApiInterface.class);
      this.id = id;
   }

   /**
    * The one-argument constructor leaves fullDetails false.
    */
   public CompanyRequest(int id, boolean fullDetails)
   {
      super(Company.class, WeldenixApiInterface.class);
      this.id = id;
      this.fullDetails = fullDetails;
   }

   /**
    * Only read at the start of the load, so it must be set before execution.
    */
   public void setLatch(CountDownLatch latch)
   {
      this.latch = latch;
   }

   @Override
   public Company loadDataFromNetwork() throws Exception
   {
      if (latch != null)
         latch.await();

      return getService().getCompany(new GetEntityRequestHolder(id, fullDetails));
   }

   @Override
   public String getCacheKey()
   {
      // Full-details loads use their own key, so brief and full loads of one company are cached apart.
      return fullDetails ? "company-" + id + "-full" : "company-" + id;
   }

   @Override
   public long getCacheDuration()
   {
      return DurationInMillis.ONE_HOUR;
   }
}
