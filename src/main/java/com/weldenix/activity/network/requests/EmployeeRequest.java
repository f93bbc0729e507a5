/*
 * Loads one Employee by id through getEmployee, passing the id and the fullDetails flag in a
 * GetEntityRequestHolder. A latch can come from the third constructor or from setLatch, and the
 * load waits on it before the call. fullDetails is false unless the boolean constructor set it, so
 * the latch constructor always loads brief details.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;

import java.util.concurrent.CountDownLatch;

/**
 * Cached for a week under a key built from the employee ID and the details level.
 */
public class EmployeeRequest extends RetrofitSpiceRequest<Employee, WeldenixApiInterface>
{

   private int id;
   private boolean fullDetails;
   private CountDownLatch latch;

   public EmployeeRequest(int id)
   {
      super(Employee.class, WeldenixApiInterface.class);
      this.id = id;
   }

   public EmployeeRequest(int id, boolean fullDetails)
   {
      super(Employee.class, WeldenixApiInterface.class);
      this.id = id;
      this.fullDetails = fullDetails;
   }

   public EmployeeRequest(int id, CountDownLatch latch)
   {
      super(Employee.class, WeldenixApiInterface.class);
      this.id = id;
      this.latch = latch;
   }

   /**
    * Must be called before the request executes; a latch set later is not seen by a load already
    * past its null check.
    */
   public void setLatch(CountDownLatch latch)
   {
      this.latch = latch;
   }

   @Override
   public Employee loadDataFromNetwork() throws Exception
   {
      // A null latch means no wait; otherwise an interrupt during await aborts the load with
      // InterruptedException.
      if (latch != null)
         latch.await();

      return getService().getEmployee(new GetEntityRequestHolder(id, fullDetails));
   }

   public String getCacheKey()
   {
      // Full-details loads use their own cache entry, separate from brief loads.
      return fullDetails ? "employee-" + id + "-full" : "employee-" + id;
   }

   public long getCacheDuration()
   {
      return DurationInMillis.ONE_WEEK;
   }
}
