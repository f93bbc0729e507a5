/*
 * Makes no service call: it waits for its latch to reach zero and then completes with a null Void
 * result. This gives a request that finishes only after other work releases the latch.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;

import java.util.concurrent.CountDownLatch;

public class EmptyRequest extends RetrofitSpiceRequest<Void, WeldenixApiInterface>
{

   private CountDownLatch latch;
   public EmptyRequest(CountDownLatch latch)
   {
      super(Void.class, WeldenixApiInterface.class);
      this.latch = latch;
   }

   @Override
   public Void loadDataFromNetwork() throws Exception {
      // A null latch lets the request complete immediately.
      if(latch != null)
         latch.await();

      return null;
   }
}
