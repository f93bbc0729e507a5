/*
 * Exercises the leads screens under Robolectric against a server that is restarted before every
 * test. Leads, discussions and documents are seeded through the app's own request classes via
 * FormSteps.run, and FormSteps also supplies the steps for the list, the filter sheet, the lead
 * view, the full add/edit form and quick add. cards reads the LeadResponse items bound to the
 * list, so list assertions check the list's data rather than drawn text, while shows and text
 * check what is on screen.
 */
package com.weldenix.activity.controllers.leads;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.leads.edit.LeadAddEditActivity;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.network.requests.SetLeadRequest;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.weldenix.activity.controllers.FormSteps.answerDialog;
import static com.weldenix.activity.controllers.FormSteps.back;
import static com.weldenix.activity.controllers.FormSteps.checkInDialog;
import static com.weldenix.activity.controllers.FormSteps.choose;
import static com.weldenix.activity.controllers.FormSteps.click;
import static com.weldenix.activity.controllers.FormSteps.enter;
import static com.weldenix.activity.controllers.FormSteps.filter;
import static com.weldenix.activity.controllers.FormSteps.items;
import static com.weldenix.activity.controllers.FormSteps.open;
import static com.weldenix.activity.controllers.FormSteps.pickDate;
import static com.weldenix.activity.Host.quickAdd;
import static com.weldenix.activity.controllers.FormSteps.run;
import static com.weldenix.activity.controllers.FormSteps.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leads list and its filters, a lead's view, adding, editing and deleting leads. */
@RunWith(RobolectricTestRunner.class)
public class LeadJobsTest {

    static {
        // Spinners report their selection after layout, as on a phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Before
    public void freshServer() {
        // The server is restarted so that leads saved by one test are never seen by another.
        Host.restartServer();
    }

    /**
     * Builds a lead with only name, owner, status and priority and stores it through
     * SetLeadRequest; run returns the saved lead, whose id later links discussions and documents.
     */
    private static LeadResponse save(Activity host, String name, int owner, int status, int priority) {
        LeadResponse lead = new LeadResponse();
        lead.setName(name);
        lead.setOwner(new Employee(owner));
        lead.setStatus(status);
        lead.setPriority(priority);
        return run(host, new SetLeadRequest(lead));
    }

    /**
     * Stores a titled discussion on the lead through SetNotationRequest, which feeds the card's
     * discussion count and list.
     */
    private static void discuss(Activity host, int leadId, String title) {
        Discussion2 discussion = new Discussion2();
        discussion.setFlags(2);
        discussion.setName(title);
        discussion.setLeadID(leadId);
        run(host, new SetNotationRequest(discussion));
    }

    /**
     * Names of the LeadResponse items the list holds, in list order; empty until the list has
     * loaded, hence the waits on it.
     */
    private static List<String> cards(Activity main) {
        List<String> names = new ArrayList<>();
        for (LeadResponse lead : items(main, LeadResponse.class)) names.add(lead.getName());
        return names;
    }

    /**
     * Current text of the TextView with the given id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsOwnLeadsByStatusPriorityPeriodAndKeywordWithEachCardsDiscussionsAndDocuments() {
        MainActivity main = Host.logIn();
        // Bob's deal is owned by entity 2 and Won deal has status 1, and of the three seeds only
        // Open deal passes the default list.
        LeadResponse open = save(main, "Open deal", 1, 0, 1);
        save(main, "Won deal", 1, 1, 3);
        save(main, "Bob's deal", 2, 0, 3);
        discuss(main, open.getLeadID(), "Pricing talk");
        discuss(main, open.getLeadID(), "Delivery talk");
        // The document's LeadID puts it among Open deal's attachments.
        Document offer = new Document(0, 3, "offer.pdf", "YWJj");
        offer.setLeadID(open.getLeadID());
        run(main, new SetDocumentRequest(offer));

        Host.drawer(main, "Leads");
        // The wait is for the list's first load; the single-card check follows.
        Host.waitUntil(() -> !cards(main).isEmpty());
        assertEquals(Collections.singletonList("Open deal"), cards(main));
        // Open deal's card shows its discussion count of 2 once the count has loaded.
        Host.waitUntil(() -> shows(main, "2"));
        click(main, R.id.expand_discussions);
        assertTrue(shows(main, "Pricing talk") && shows(main, "Delivery talk"));
        click(main, R.id.expand_attachments);
        assertTrue(shows(main, "offer.pdf"));

        // filter takes a keyword, then pairs of filter section and choice.
        filter(main, "", "STATUS", "WON");
        assertEquals(Collections.singletonList("Won deal"), cards(main));
        // The test sets a section back (STATUS ALL, later PRIORITY ALL, PERIOD ANY TIME) whenever
        // it moves on to another one.
        filter(main, "", "STATUS", "ALL", "PRIORITY", "LOW");
        assertEquals(Collections.singletonList("Open deal"), cards(main));
        // The keyword won narrows the list by name and keeps only Won deal.
        filter(main, "won", "PRIORITY", "ALL", "PERIOD", "PAST WEEK");
        assertEquals(Collections.singletonList("Won deal"), cards(main));
        // With status back at active and period at any time, Open deal is again the only card.
        filter(main, "", "STATUS", "ACTIVE", "PERIOD", "ANY TIME");
        assertEquals(Collections.singletonList("Open deal"), cards(main));
    }

    @Test
    public void viewShowsDetailsCustomFieldsActivityStreamAndDiscussions() {
        MainActivity main = Host.logIn();
        LeadResponse lead = new LeadResponse();
        lead.setName("Acme renewal");
        lead.setOwner(new Employee(1));
        // The relation and referrer are entities 11 and 10, whose names the view must show.
        lead.setRelation(new Entity(11, "Pat Person"));
        lead.setReferrer(new Entity(10, "Globex Corporation"));
        lead.setSource("Web form");
        // The view shows this date as Mar 14, 2031.
        lead.setEstimatedMaturityDate("2031-03-14 09:00:00");
        Tag hot = new Tag(7, "Hot");
        hot.setName("Hot");
        lead.setTags(Collections.singletonList(hot));
        // Custom field 141, Budget, holds 25000; the view shows its label in capitals.
        CustomField budget = new CustomField(141, "Budget", null, 0);
        budget.setValue("25000");
        lead.setCustomFields(Collections.singletonList(budget));
        // The saved lead is kept because its id links the discussion.
        lead = run(main, new SetLeadRequest(lead));
        discuss(main, lead.getLeadID(), "Kick-off");

        Host.drawer(main, "Leads");
        Host.waitUntil(() -> shows(main, "Acme renewal"));
        Host.tap(main, "Acme renewal");
        // The view loads after the tap, so the test waits for the source before checking the other
        // fields.
        Host.waitUntil(() -> shows(main, "Web form"));
        assertTrue(shows(main, "Alice Admin") && shows(main, "Pat Person") && shows(main, "Globex Corporation"));
        // The lead was saved without a status, and it reads Active.
        assertEquals("Active", text(main, R.id.status_value));
        assertTrue(text(main, R.id.close_date_value).contains("Mar 14, 2031"));
        assertTrue(text(main, R.id.tags).contains("Hot"));
        Host.tap(main, "Custom Fields");
        assertTrue(shows(main, "BUDGET") && shows(main, "25000"));
        Host.tap(main, "Activity Stream");
        Host.tap(main, "Discussions");
        // Discussions load after their section opens, hence the wait.
        Host.waitUntil(() -> Host.texts(main).contains("Kick-off"));
    }

    @Test
    public void addThroughTheFormWithEveryFieldThenEditAndDelete() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Leads");
        shadowOf(main).clickMenuItem(R.id.add);
        LeadAddEditActivity add = open(main);
        Host.waitUntil(() -> shows(add, "Details"));
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(() -> shows(add, "Title is required"));
        // Saving without a title shows the error and keeps the form open.
        assertFalse(add.isFinishing());

        enter(add, "Title", "Globex rollout");
        Host.tap(add, "Details");
        choose(add, R.id.contact_chooser, "Pat Person");
        choose(add, R.id.manage_employees, "Bob Builder");
        choose(add, R.id.referredby_chooser, "Globex Corporation");
        enter(add, "Source", "Trade fair");
        // The estimated value field is addressed by its $ label.
        enter(add, "$", "48000");
        Spinner stages = (Spinner) add.findViewById(R.id.stage_spinner);
        // The stage spinner must offer three stages; index 1 is the stage the card later shows as
        // Proposal.
        assertEquals(3, stages.getCount());
        stages.setSelection(1);
        ((Spinner) add.findViewById(R.id.priority_spinner)).setSelection(3);
        // pickDate months are zero-based as in Calendar: 2 gives Mar 14 and 5 gives Jun 1, 2031,
        // matching the view's dates.
        pickDate(add, R.id.close_date, 2031, 2, 14);
        pickDate(add, R.id.delivery_date, 2031, 5, 1);
        Host.tap(add, "Custom Fields");
        enter(add, "Budget", "25000");
        Host.tap(add, "Tags");
        Host.tap(add, "Manage tags");
        Host.settle();
        // The first tag in the dialog is checked, and the view later shows it as Hot.
        checkInDialog(0);
        shadowOf(add).clickMenuItem(R.id.save);
        back(main, add);

        Host.waitUntil(() -> cards(main).contains("Globex rollout"));
        // The value 48000 is shown on the card as $48,000.00.
        assertTrue(shows(main, "$48,000.00") && shows(main, "Standard sale") && shows(main, "Proposal"));
        filter(main, "", "PRIORITY", "NORMAL");
        assertTrue(cards(main).isEmpty());
        filter(main, "", "PRIORITY", "HIGH");
        assertEquals(Collections.singletonList("Globex rollout"), cards(main));
        Host.tap(main, "Globex rollout");
        Host.waitUntil(() -> shows(main, "Trade fair"));
        assertTrue(shows(main, "Pat Person") && shows(main, "Globex Corporation") && shows(main, "25000"));
        assertTrue(shows(main, "Bob Builder"));
        assertTrue(text(main, R.id.close_date_value).contains("Mar 14, 2031"));
        assertTrue(text(main, R.id.delivery_date_value).contains("Jun 1, 2031"));
        assertTrue(text(main, R.id.tags).contains("Hot"));

        shadowOf(main).clickMenuItem(R.id.edit);
        LeadAddEditActivity edit = open(main);
        Host.waitUntil(() -> shows(edit, "Details"));
        Host.tap(edit, "Details");
        ((Spinner) edit.findViewById(R.id.status_spinner)).setSelection(1);
        Host.settle();
        shadowOf(edit).clickMenuItem(R.id.save);
        back(main, edit);
        Host.waitUntil(() -> "Won".equals(text(main, R.id.status_value)));

        shadowOf(main).clickMenuItem(R.id.edit);
        LeadAddEditActivity delete = open(main);
        Host.waitUntil(() -> shows(delete, "Details"));
        shadowOf(delete).clickMenuItem(R.id.delete);
        Host.settle();
        // The delete confirmation is accepted with its positive button.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        back(main, delete);
        // Status ALL includes won leads, so the lead's absence proves it was deleted and not just
        // filtered out.
        filter(main, "", "STATUS", "ALL");
        assertFalse(cards(main).contains("Globex rollout"));
        filter(main, "", "STATUS", "ACTIVE", "PRIORITY", "ALL");
    }

    @Test
    public void quickAddSavesTitleClientValueDescriptionAndTags() {
        MainActivity main = Host.logIn();
        quickAdd(main, "Leads");
        shadowOf(main).clickMenuItem(R.id.save);
        // Quick add also requires a title.
        Host.waitUntil(() -> shows(main, "Title is required"));

        enter(main, "Title", "Initech upgrade");
        choose(main, R.id.client_chooser, "Globex Corporation");
        enter(main, "$", "1200");
        click(main, R.id.description);
        // Tapping the description opens the rich-text editor; its plain text is saved and back
        // returns to main.
        RichtextEditorActivity editor = open(main);
        ((EditText) editor.findViewById(R.id.editor)).setText("Two sites");
        shadowOf(editor).clickMenuItem(R.id.save);
        back(main, editor);
        Host.tap(main, "Manage tags");
        Host.settle();
        checkInDialog(0);
        shadowOf(main).clickMenuItem(R.id.save);
        // settle lets quick add finish saving before the leads list is opened.
        Host.settle();

        Host.drawer(main, "Leads");
        Host.waitUntil(() -> cards(main).contains("Initech upgrade"));
        // The value 1200 shows as $1,200.00.
        assertTrue(shows(main, "$1,200.00") && shows(main, "Standard sale"));
        Host.tap(main, "Initech upgrade");
        Host.waitUntil(() -> shows(main, "Two sites"));
        assertTrue(shows(main, "Globex Corporation") && text(main, R.id.tags).contains("Hot"));
    }
}
