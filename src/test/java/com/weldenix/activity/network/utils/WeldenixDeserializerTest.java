/*
 * Checks WeldenixDeserializer registered for three target types, each unwrapping the "d" member of
 * a server reply. An object type is read from d itself. A list type is read from d.Results, or
 * from d when d is an array. A paged wrapper is read from the whole of d, RecordCount included,
 * and a null d gives null.
 */
package com.weldenix.activity.network.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weldenix.activity.network.PagedLeadResponse;
import com.weldenix.activity.models.Session;
import com.weldenix.activity.network.holders.Tag;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WeldenixDeserializerTest {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Session.class, new WeldenixDeserializer<Session>())
            .registerTypeAdapter(Tag.List.class, new WeldenixDeserializer<Tag.List>())
            .registerTypeAdapter(PagedLeadResponse.class, new WeldenixDeserializer<PagedLeadResponse>())
            .create();

    @Test
    public void anObjectIsReadFromD() {
        Session session = gson.fromJson("{\"d\":{\"Code\":1,\"SessionKey\":\"k\"}}", Session.class);
        assertEquals(1, session.getCode());
        assertEquals("k", session.getSessionKey());
    }

    @Test
    public void aListIsReadFromDResultsOrFromDItself() {
        // The same list type accepts both shapes: a Results array of 2 and a bare array of 3.
        assertEquals(2, gson.fromJson("{\"d\":{\"Results\":[{},{}]}}", Tag.List.class).size());
        assertEquals(3, gson.fromJson("{\"d\":[{},{},{}]}", Tag.List.class).size());
    }

    @Test
    public void aPagedWrapperIsReadFromTheWholeD() {
        // RecordCount is taken as sent (7) rather than counted from the single result.
        PagedLeadResponse page = gson.fromJson("{\"d\":{\"Results\":[{}],\"RecordCount\":7}}", PagedLeadResponse.class);
        assertEquals(7, page.getRecordCount());
        assertEquals(1, page.getResults().size());
    }

    @Test
    public void aNullDIsNull() {
        assertNull(gson.fromJson("{\"d\":null}", Session.class));
    }
}
