/*
 * Checks DateDeserializer as Gson's adapter for Date. It reads a date that Gson wrote with a
 * local-time pattern back to the same instant, reads server strings as UTC, and returns null for
 * text it cannot parse.
 */
package com.weldenix.activity.network.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DateDeserializerTest {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

    @Test
    public void readsBackWhatTheCacheWroteInLocalTime() {
        Date now = new Date(1714731630000L);
        // This Gson formats in the default time zone, so the round trip holds only if the
        // deserializer reads this form as local time.
        String cached = new GsonBuilder().setDateFormat("\"yyyy-MM-dd HH:mm:ss\"").create().toJson(now);
        assertEquals(now, gson.fromJson(cached, Date.class));
    }

    @Test
    public void readsTheServersUtcFormsAndGivesNullForJunk() {
        assertEquals(1714731630000L, gson.fromJson("\"2024-05-03 10:20:30\"", Date.class).getTime());
        // The /Date(ms+zone)/ form gives the same millisecond count as the UTC string, so the
        // +0200 suffix does not shift it.
        assertEquals(1714731630000L, gson.fromJson("\"/Date(1714731630000+0200)/\"", Date.class).getTime());
        assertNull(gson.fromJson("\"later\"", Date.class));
    }
}
