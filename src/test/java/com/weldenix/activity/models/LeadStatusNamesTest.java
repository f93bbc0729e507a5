/*
 * Compares the lead statuses that FixedData lists for the edit form with the names that Globals
 * returns for stored status values. Both come from singletons, so the test needs no setup.
 */
package com.weldenix.activity.models;

import com.weldenix.activity.FixedData;
import com.weldenix.activity.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The lead statuses: what the edit form offers and the name the view shows for each stored value. */
@RunWith(RobolectricTestRunner.class)
public class LeadStatusNamesTest {

    @Test
    public void theFormOffersActiveWonAndLostAndEachStoredValueNamesItsStatus() {
        List<String> offered = new ArrayList<>();
        // Each entry becomes "id name", with toString giving the name, so the ids and their order
        // are checked together.
        for (LeadStatus status : FixedData.get().getLeadStatusList()) offered.add(status.getId() + " " + status);
        assertEquals(Arrays.asList("0 Active", "1 Won", "2 Lost"), offered);
        assertEquals("Lost", Globals.getInstance().getLeadStatus(2));
        // All has a name even though the form does not offer it, while 3 has no status and gives
        // null.
        assertEquals("All", Globals.getInstance().getLeadStatus(ELeadStatus.All.value()));
        assertNull(Globals.getInstance().getLeadStatus(3));
    }
}
