/*
 * Checks the JSON body that EventSerializer writes for an Event. The event is filled with names,
 * dates, a time flag, offsets and several objects kept inside the app, and
 * prepareForServerTransfer is called before serializing. The body must carry the date strings, the
 * flag and the offsets, and must leave out the parent entry, lead object, duration fields and
 * bitmap path. EstDurationTicks appears only after it is set.
 */
package com.weldenix.activity.network.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.holders.Offset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The body a save of an event sends: prepared dates, and no fields of the app's own. */
@RunWith(RobolectricTestRunner.class)
public class EventSerializerTest {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Event.class, new EventSerializer()).create();

    @Test
    public void theSavedBodyCarriesTheDatesInBothFormsAndLeavesOutTheAppsOwnFields() {
        Event event = new Event();
        event.setName("Board meeting");
        event.setDateStart("2026-12-15 10:00:00");
        event.setDateEnd("2026-12-15 11:30:00");
        event.setHasTimeComponent(true);
        // A single offset built with 2, which reads back below as the Day of the first element of
        // Offsets.
        event.setOffsets(new Offset[] {new Offset(2)});
        event.setParentEntry(new EntrySearchResponse(5, "Website"));
        event.setLeadObject(new LeadResponse());
        event.setEstDuration(new Duration());
        // Called before toJsonTree, so the DateStartString and DateEndString read below are what
        // this step leaves on the event.
        event.prepareForServerTransfer();

        JsonObject body = gson.toJsonTree(event).getAsJsonObject();
        assertEquals("2026-12-15 10:00:00", body.get("DateStartString").getAsString());
        assertEquals("2026-12-15 11:30:00", body.get("DateEndString").getAsString());
        assertTrue(body.get("HasTimeComponent").getAsBoolean());
        assertEquals(2, body.getAsJsonArray("Offsets").get(0).getAsJsonObject().get("Day").getAsInt());
        // The key doubles as the assertion message, so a failure names the field that got into the
        // body.
        for (String key : new String[] {"parentEntry", "leadObject", "EstDuration", "EstDurationTicks", "bitmapReferencePath"}) {
            assertFalse(key, body.has(key));
        }
        // EstDurationTicks was left out of the first body; once set, it is written with the same
        // value.
        event.setEstDurationTicks(36000000000L);
        assertEquals(36000000000L, gson.toJsonTree(event).getAsJsonObject().get("EstDurationTicks").getAsLong());
    }
}
