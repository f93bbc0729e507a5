/*
 * Loads one Disbursement by id, then fills in linked objects with follow-up calls. Its parent
 * entry is fetched when the parent entry ID is nonzero, and its lead when the lead ID is nonzero.
 * Depending on those two IDs, a load makes one to three service calls, run one after another on
 * the same thread. An optional latch delays the first call.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.network.holders.GetItemRequest;
import com.weldenix.activity.network.holders.GetLeadRequestHolder;

import java.util.concurrent.CountDownLatch;

public class DisbursementRequest extends RetrofitSpiceRequest<Disbursement, WeldenixApiInterface>
{
   private int id;
   private CountDownLatch latch;

   public DisbursementRequest(int id)
   {
      super(Disbursement.class, WeldenixApiInterface.class);
      this.id = id;
      // Both constructors set a null retry policy, so every instance carries it whichever
      // constructor built it.
      setRetryPolicy(null);
   }

   public DisbursementRequest(int id, CountDownLatch latch)
   {
      super(Disbursement.class, WeldenixApiInterface.class);
      this.id = id;
      this.latch = latch;
      setRetryPolicy(null);
   }

   @Override
   public Disbursement loadDataFromNetwork() throws Exception
   {
      if(latch != null)
         latch.await();

      Disbursement disbursement = getService().getDisbursement(new GetItemRequest(id));

      // A parent ID of 0 means no parent; otherwise the parent ID is sent with false in a
      // GetItemRequest to getEntry.
      if(disbursement.getEntryID_Parent() != 0)
      {
         // Retrieve the parent entry object of this disbursement.
         EntrySearchResponse entryResponse = getService().getEntry(new GetItemRequest(disbursement.getEntryID_Parent(), false));

         disbursement.setParentEntry(entryResponse);
      }

      // Get the lead from the lead request
      if(disbursement.getLeadID() != 0)
      {
         // A lead ID of 0 skips this call and leaves the lead object unset.
         LeadResponse lead = getService().getLead(new GetLeadRequestHolder(disbursement.getLeadID()));

         disbursement.setLeadObject(lead);
      }

      return disbursement;
   }
}
