/*
 * Saves a person through setPerson and returns the Person the server answers with. The constructor
 * only stores the reference; the SetPersonRequestHolder and the network call are created when
 * RoboSpice executes loadDataFromNetwork.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetPersonRequestHolder;

public class SetPersonRequest extends RetrofitSpiceRequest<Person, WeldenixApiInterface> {

    private Person mPerson;

    public SetPersonRequest(Person pPerson) {
        super(Person.class, WeldenixApiInterface.class);
        mPerson = pPerson;
    }

    @Override
    public Person loadDataFromNetwork() throws Exception {
        SetPersonRequestHolder setRequestHolder = new SetPersonRequestHolder(mPerson);
        return getService().setPerson(setRequestHolder);
    }
}
