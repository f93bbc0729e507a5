/*
 * Saves an event through setEvent and returns the resulting Event from the server. The stored
 * event is wrapped in a SetEventRequestHolder only at execution time, and SetDisbursementRequest
 * wraps its payload in this same holder type.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.SetEventRequestHolder;

public class SetEventRequest extends RetrofitSpiceRequest<Event, WeldenixApiInterface> {

    private Event event;

    public SetEventRequest(Event event) {
        super(Event.class, WeldenixApiInterface.class);
        this.event = event;
    }

    @Override
    public Event loadDataFromNetwork() throws Exception {
        SetEventRequestHolder setRequestHolder = new SetEventRequestHolder(event);
        return getService().setEvent(setRequestHolder);
    }
}
