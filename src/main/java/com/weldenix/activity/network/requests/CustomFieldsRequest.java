/*
 * Fetches the custom fields defined for one type string. The type is wrapped in a
 * TypeRequestHolder once, at construction.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.TypeRequestHolder;

public class CustomFieldsRequest extends RetrofitSpiceRequest<CustomField.Results, WeldenixApiInterface>
{
   private TypeRequestHolder request;

   public CustomFieldsRequest(String type)
   {
      super(CustomField.Results.class, WeldenixApiInterface.class);

      request = new TypeRequestHolder(type);
   }

   @Override
   public CustomField.Results loadDataFromNetwork() throws Exception
   {
      return getService().getCustomFieldsForType(request);
   }

   public Object getCacheKey()
   {
      // Keyed per type, so each type string gets its own cache entry.
      return "custom-fields-" + request.getType();
   }

   public long getCacheDuration()
   {
      // A fixed -1, not a positive span in milliseconds like the DurationInMillis values other
      // requests return.
      return -1L;
   }
}
