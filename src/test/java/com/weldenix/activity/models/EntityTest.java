/*
 * Checks how an Entity reduces its flag bits to a single kind, and how a JSON delta row read by
 * Gson as EntitySimple becomes an Entity. The first test pins an order of precedence among the
 * bits. The second checks the joined tag and company strings and the delete marker.
 */
package com.weldenix.activity.models;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A contact's kind from its flag bits, and the row that the contact cache's delta update brings. */
@RunWith(RobolectricTestRunner.class)
public class EntityTest {

    private static Entity withFlags(int flags) {
        Entity entity = new Entity();
        entity.setFlags(flags);
        return entity;
    }

    @Test
    public void theKindIsCompanyThenWorkgroupThenEmployeeThenPerson() {
        // Bit 32 together with 64 still gives Company, so 32 outranks 64.
        assertEquals(EEntityFlags.Company, withFlags(32 | 64 | 4).getType());
        // 16384 with 128 gives Workgroup, so 16384 outranks 128, and the next line shows 128
        // outranking 64.
        assertEquals(EEntityFlags.Workgroup, withFlags(16384 | 128).getType());
        assertEquals(EEntityFlags.Employee, withFlags(128 | 64).getType());
        assertEquals(EEntityFlags.Person, withFlags(64 | 4).getType());
        // Neither 4 nor 512 picks a kind, so getType falls back to All.
        assertEquals(EEntityFlags.All, withFlags(4 | 512).getType());
        assertEquals(EEntityFlags.Employee.value(), withFlags(128 | 64).getTypeInt());
        assertEquals(EEntityFlags.Workgroup.value(), withFlags(16384 | 64).getTypeInt());
    }

    @Test
    public void aDeltaRowHandsOnEmailTagsCompaniesAndWhetherItWasDeleted() {
        Gson gson = new Gson();
        // Flags 68 is 64 | 4, which reads as Person below. Action 0 marks a changed row rather
        // than a deleted one.
        Entity changed = gson.fromJson("{\"EntityID\":11,\"Name\":\"Pat Person\",\"Email\":\"pat@globex.example\",\"Flags\":68,"
                + "\"Action\":0,\"Tags\":[{\"TagID\":1},{\"TagID\":2}],\"RelatedCompanies\":[{\"Name\":\"Globex\"},{\"Name\":\"Initech\"}]}",
                EntitySimple.class).extractEntity();
        assertEquals("pat@globex.example", changed.getEmail());
        // Tag ids are joined with a bare comma, while company names are joined with a comma and a
        // space.
        assertEquals("1,2", changed.getTagIdsStr());
        assertEquals("Globex, Initech", changed.getRelatedCompanyNames());
        assertEquals(EEntityFlags.Person, changed.getType());
        assertFalse(changed.isDelete());
        // A row with Action 1 and no Tags gives isDelete true and an empty tag string rather than
        // null.
        Entity deleted = gson.fromJson("{\"EntityID\":12,\"Name\":\"Gone\",\"Action\":1}", EntitySimple.class).extractEntity();
        assertTrue(deleted.isDelete());
        assertEquals("", deleted.getTagIdsStr());
    }
}
