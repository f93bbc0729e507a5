/*
 * Looks up an entity ID for an email address through the admin service's getEntityIdWebSafe and
 * returns the raw ResponseHolder. The email is wrapped once in an EmailRequestHolder at
 * construction; there is no latch and no cache key.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.AdminApiInterface;
import com.weldenix.activity.network.holders.EmailRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;

public class EntityIdRequest extends RetrofitSpiceRequest<ResponseHolder, AdminApiInterface>
{
   private EmailRequestHolder request;

   public EntityIdRequest(String email)
   {
      super(ResponseHolder.class, AdminApiInterface.class);
      request = new EmailRequestHolder(email);
   }

   @Override
   public ResponseHolder loadDataFromNetwork() throws Exception
   {
      return getService().getEntityIdWebSafe(request);
   }
}
