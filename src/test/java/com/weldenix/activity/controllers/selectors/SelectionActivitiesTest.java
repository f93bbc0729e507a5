/*
 * Drives the entity, attached-to and lead pickers and checks the result intents they finish with.
 * Each test logs in and launches a picker with one-element titles and types arrays, plus a
 * selection mode, a preselection or an echo number. It then taps rows by their shown text and
 * presses save or cancel. The saved helper is the shared last step: it presses save and insists
 * the picker finishes with RESULT_OK before handing back the data intent.
 */
package com.weldenix.activity.controllers.selectors;

import android.app.Activity;
import android.content.Intent;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.ELeadStatus;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.weldenix.activity.controllers.SharedJobsTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the pickers hand back: a choice undone by a second tap, several people, a cancel. */
@RunWith(RobolectricTestRunner.class)
public class SelectionActivitiesTest {

    /**
     * Builds an intent for a picker with one tab, whose title and type come from the same flag.
     * The preselection list goes under selection, and the echo value 7 is what the single-choice
     * test later expects back unchanged.
     */
    private static Intent contacts(int mode, ArrayList<Entity> selection, int type, String title) {
        return new Intent().putExtra("titles", new String[] {title}).putExtra("types", new int[] {type})
                .putExtra("selection_mode", mode).putParcelableArrayListExtra("selection", selection).putExtra("echo", 7);
    }

    /**
     * Every caller relies on save closing the picker with RESULT_OK; if either assertion fails,
     * the returned intent would not be the picker's answer.
     */
    private static Intent saved(Activity picker) {
        shadowOf(picker).clickMenuItem(R.id.save);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void aSecondTapUndoesTheSingleChoiceAndCancelHandsNothingBack() {
        Host.logIn();
        ArrayList<Entity> chosen = new ArrayList<>();
        chosen.add(new Entity(11, "Pat Person"));
        EntitySelectionActivity picker = Host.launch(EntitySelectionActivity.class,
                contacts(EntitySelectionActivity.SINGLE, chosen, EEntityFlags.Person.value(), EEntityFlags.Person.repr()));
        // Waits for the checked marker, so the preselected person is known to be chosen before the
        // tap that must undo it.
        Host.waitUntil(() -> Host.texts(picker).contains("[x] "));
        Host.tap(picker, "Pat Person");
        Intent result = saved(picker);
        // The one tap on the already chosen person cleared it, so the list comes back empty rather
        // than absent, while the echo extra still round-trips.
        assertTrue(result.getParcelableArrayListExtra("selection").isEmpty());
        assertEquals(7, result.getIntExtra("echo", 0));

        // A fresh picker with nothing preselected: this tap chooses the person, yet cancel must
        // drop that choice, with RESULT_CANCELED and no data intent.
        EntitySelectionActivity again = Host.launch(EntitySelectionActivity.class,
                contacts(EntitySelectionActivity.SINGLE, new ArrayList<Entity>(), EEntityFlags.Person.value(), EEntityFlags.Person.repr()));
        Host.waitUntil(() -> Host.find(again, "Pat Person") != null);
        Host.tap(again, "Pat Person");
        shadowOf(again).clickMenuItem(R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getResultIntent());
    }

    @Test
    public void withSeveralPeopleASecondTapMarksOneRemoved() {
        Host.logIn();
        EntitySelectionActivity picker = Host.launch(EntitySelectionActivity.class,
                contacts(EntitySelectionActivity.MULTIPLE, new ArrayList<Entity>(), EEntityFlags.Employee.value(), EEntityFlags.Employee.repr()));
        Host.waitUntil(() -> Host.find(picker, "Bob Builder") != null);
        // Alice is tapped, then Bob, then Alice again. In multiple mode the second tap keeps Alice
        // first in the list and flags her for deletion instead of removing her, so two entries
        // come back.
        Host.tap(picker, "Alice Admin");
        Host.tap(picker, "Bob Builder");
        Host.tap(picker, "Alice Admin");
        List<Entity> people = saved(picker).getParcelableArrayListExtra("selection");
        assertEquals(2, people.size());
        assertEquals("Alice Admin", people.get(0).getName());
        assertTrue(people.get(0).isDelete());
        assertFalse(people.get(1).isDelete());
    }

    @Test
    public void aSecondTapOnTheChosenEntryOrLeadHandsBackNone() {
        Host.logIn();
        // Creates a project and a lead through the server and reads their new ids from the d
        // object of each reply, so the pickers can be preselected with records that exist.
        int projectId = call("SetProject", "{\"p\":{\"Name\":\"Pier lights\",\"Owner\":{\"EntityID\":1}}}").getAsJsonObject("d").get("EntryID").getAsInt();
        LeadResponse lead = new LeadResponse();
        lead.setLeadID(call("SetLead", "{\"lead\":{\"Name\":\"Pier lease\",\"Owner\":{\"EntityID\":1}}}").getAsJsonObject("d").get("LeadID").getAsInt());

        // This picker takes a single parcelable selection rather than a list, and its rows show
        // the name, then #0- and the entry id.
        AttachedToSelectionActivity entries = Host.launch(AttachedToSelectionActivity.class, new Intent()
                .putExtra("titles", new String[] {EEntryFlags.Project.repr()}).putExtra("types", new int[] {EEntryFlags.Project.value()})
                .putExtra("selection", new EntrySearchResponse(projectId, "Pier lights")).putExtra("echo", 3));
        Host.waitUntil(() -> Host.find(entries, "Pier lights #0-" + projectId) != null);
        Host.tap(entries, "Pier lights #0-" + projectId);
        Intent result = saved(entries);
        // Tapping the preselected project clears it, so the result has no selection at all, while
        // echo 3 still comes back.
        assertNull(result.getParcelableExtra("selection"));
        assertEquals(3, result.getIntExtra("echo", 0));

        LeadSelectionActivity leads = Host.launch(LeadSelectionActivity.class, new Intent()
                .putExtra("titles", new String[] {ELeadStatus.All.repr()}).putExtra("types", new int[] {ELeadStatus.All.value()})
                .putExtra("selection", lead));
        Host.waitUntil(() -> Host.find(leads, "Pier lease") != null);
        Host.tap(leads, "Pier lease");
        assertNull(saved(leads).getParcelableExtra("selection"));
    }
}
