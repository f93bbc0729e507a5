/*
 * Fetches a single company setting as a StringResponseHolder through getCompanySetting. The
 * constructor's string goes into a CompanySettingRequestHolder that is built once and reused on
 * every load. The result is keyed by the holder's name and kept for one week.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.CompanySettingRequestHolder;
import com.weldenix.activity.network.holders.StringResponseHolder;

public class CompanySettingRequest extends RetrofitSpiceRequest<StringResponseHolder, WeldenixApiInterface>
{
   private CompanySettingRequestHolder request;

   public CompanySettingRequest(String stageType)
   {
      super(StringResponseHolder.class, WeldenixApiInterface.class);

      request = new CompanySettingRequestHolder(stageType);
   }

   @Override
   public StringResponseHolder loadDataFromNetwork() throws Exception
   {
      return getService().getCompanySetting(request);
   }

   public Object getCacheKey()
   {
      return "company-setting-name" + request.getName();
   }

   public long getCacheDuration()
   {
      // Settings are held for a week, longer than the one hour used for single entities.
      return DurationInMillis.ONE_WEEK;
   }
}
