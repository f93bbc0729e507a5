/*
 * Fetches a person by ID with an optional full-details flag. A latch set through setLatch before
 * the request runs can hold the fetch back.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.GetEntityRequestHolder;

import java.util.concurrent.CountDownLatch;

public class PersonRequest extends RetrofitSpiceRequest<Person, WeldenixApiInterface> {
	
	private int id;
	private boolean fullDetails;
	private CountDownLatch latch;
	
	public PersonRequest(int personID) {
		super(Person.class, WeldenixApiInterface.class);
		// With this constructor the details flag stays false.
		this.id=personID;
	}
	
	public PersonRequest(int personID, boolean details) {
		super(Person.class, WeldenixApiInterface.class);
		this.id=personID;
		fullDetails=details;
	}
	
	public void setLatch(CountDownLatch l) {
		latch=l;
	}
	
	@Override
	public Person loadDataFromNetwork() throws Exception {
		if (latch!=null) {
			latch.await();
		}
		// The ID and the detail flag travel together in one entity holder.
		return getService().getPerson(new GetEntityRequestHolder(id,fullDetails));
	}

}
