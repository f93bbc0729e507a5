/*
 * Holds a single Event, which getInitialEvent returns, or null if none was filled in.
 */
package com.weldenix.activity.network.holders;

public class GetInitialEventResponse {
    private Event Event;

    public Event getInitialEvent() {
        return this.Event;
    }

}
