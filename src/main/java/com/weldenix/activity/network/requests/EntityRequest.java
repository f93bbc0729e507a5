/*
 * Loads one Entity by id through getEntity, using the single-argument GetEntityRequestHolder with
 * no detail flag. Results are keyed per id, for example "entity-42", and kept for one hour.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;

public class EntityRequest extends RetrofitSpiceRequest<Entity, WeldenixApiInterface>
{
   private int id;

   public EntityRequest(int id)
   {
      super(Entity.class, WeldenixApiInterface.class);
      this.id = id;
   }

   @Override
   public Entity loadDataFromNetwork() throws Exception
   {
      Entity entity = getService().getEntity(new GetEntityRequestHolder(id));

      return entity;
   }

   public String getCacheKey()
   {
      return "entity-" + id;
   }

   public long getCacheDuration()
   {
      return DurationInMillis.ONE_HOUR;
   }

}
