/*
 * End-to-end tests for support cases against a stub server that is restarted before each test.
 * Helpers create cases directly with SetCaseRequest through FormSteps.run. The tests then open
 * Cases from the drawer, wait for the cards, and drive the tabs, filters, the case view, the
 * add/edit form, quick add and the e-mail reply screen. Values the app never displays, such as a
 * sent message or a case's type, are read from the stub server's internal store by reflection.
 */
package com.weldenix.activity.controllers.cases;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.cases.edit.CaseAddEditActivity;
import com.weldenix.activity.controllers.cases.edit.CaseReplyActivity;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.holders.SupportCase;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.SetCaseRequest;
import com.weldenix.activity.network.requests.SetLeadRequest;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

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

/** The support cases list with its tabs and filters, a case's view, adding, editing, deleting and replying. */
@RunWith(RobolectricTestRunner.class)
public class CaseJobsTest {

    static {
        // Spinners report their selection after layout, as on a phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Before
    public void freshServer() {
        // Starting from an empty server keeps cases and messages saved by earlier tests out of the
        // lists and out of stored("message").
        Host.restartServer();
    }

    /**
     * Owner 0 leaves the case without an owner, which the unassigned tab relies on. The status is
     * a numeric code: in these tests 5 is filtered as Closed and 4 shows as Waiting on customer.
     * Flags are always 256.
     */
    private static SupportCase save(Activity host, String name, int owner, int status) {
        SupportCase supportCase = new SupportCase();
        supportCase.setName(name);
        supportCase.setFlags(256);
        if (owner != 0) supportCase.setOwner(new Employee(owner));
        supportCase.setStatus(status);
        // The returned case is what run gives back for the request; callers take its entry ID from
        // it, as the view test does for the parent case.
        return run(host, new SetCaseRequest(supportCase));
    }

    /**
     * Names are returned in the list's order; the tests compare them as sets where several cards
     * are shown and as lists where only one remains.
     */
    private static List<String> cards(Activity main) {
        List<String> names = new ArrayList<>();
        for (CalendarView item : items(main, CalendarView.class)) names.add(item.getName());
        return names;
    }

    /**
     * Gives an order-free comparison for the tab and list checks.
     */
    private static HashSet<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /**
     * The view must exist and be a TextView, otherwise the cast or the getText call throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Turns the list to its tab (0 all, 1 assigned to me, 2 unassigned) and waits for its cards. */
    private static void tab(Activity main, int position) {
        ((Spinner) main.findViewById(R.id.list_filter)).setSelection(position);
        // The cards of the new tab load only after the selection is reported, so the test waits
        // here before reading them.
        Host.settle();
    }

    /** The records of a kind the replacement server holds, for what the app shows nowhere (a sent message, a case's type). */
    @SuppressWarnings("unchecked")
    private static Collection<JsonObject> stored(String kind) throws Exception {
        // Both the field "store" and its method all(kind) are private, so each is opened with
        // setAccessible before use.
        Field storeField = StubServer.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(Host.server());
        Method all = store.getClass().getDeclaredMethod("all", String.class);
        all.setAccessible(true);
        // all returns a map keyed by integer ID, and only its values are used. The edit test
        // writes into one of these objects and expects the server to keep that change.
        return ((Map<Integer, JsonObject>) all.invoke(store, kind)).values();
    }

    @Test
    public void listTabsShowAllMineAndUnassignedAndFilterByStatusPeriodActiveAndKeyword() {
        // Four cases are saved: two for owner 1 (status 3 and status 5), one with no owner, and
        // one for owner 2 with status 4. Tab 1 later shows exactly the two owner-1 cases, so the
        // logged-in user is owner 1.
        MainActivity main = Host.logIn();
        save(main, "Mine open", 1, 3);
        save(main, "Mine closed", 1, 5);
        save(main, "Nobody's", 0, 3);
        save(main, "Bob's", 2, 4);

        Host.drawer(main, "Cases");
        // The cards arrive after the drawer switch, so the test waits until all four are present
        // before comparing names.
        Host.waitUntil(() -> cards(main).size() == 4);
        assertEquals(set("Mine open", "Mine closed", "Nobody's", "Bob's"), new HashSet<>(cards(main)));
        tab(main, 1);
        assertEquals(set("Mine open", "Mine closed"), new HashSet<>(cards(main)));
        tab(main, 2);
        // Only the case saved with owner 0 counts as unassigned.
        assertEquals(Arrays.asList("Nobody's"), cards(main));
        tab(main, 0);

        // filter takes a keyword and then label/choice pairs. Here the keyword is empty and Status
        // is set to Closed, which leaves only the status-5 case.
        filter(main, "", "STATUS", "CLOSED");
        assertEquals(Arrays.asList("Mine closed"), cards(main));
        assertTrue(shows(main, "Closed"));
        // The cases were just saved, so the past-week period keeps all four.
        filter(main, "", "STATUS", "ALL", "PERIOD", "PAST WEEK");
        assertEquals(4, cards(main).size());
        // The keyword "bob" matches only the owner-2 case. That case is active, so restricting to
        // inactive items empties the list and choosing all items brings it back.
        filter(main, "bob", "ACTIVE/INACTIVE", "ONLY INACTIVE ITEMS");
        assertTrue(cards(main).isEmpty());
        filter(main, "bob", "ACTIVE/INACTIVE", "ALL ITEMS");
        assertEquals(Arrays.asList("Bob's"), cards(main));
        // The remaining card shows status 4 as Waiting on customer, along with owner 2's name.
        assertTrue(shows(main, "Waiting on customer") && shows(main, "Bob Builder"));
    }

    @Test
    public void viewShowsDetailsCustomFieldsActivityStreamAndDiscussions() {
        MainActivity main = Host.logIn();
        // The lead and the parent case are saved first so the child case can refer to their IDs.
        LeadResponse lead = new LeadResponse();
        lead.setName("Globex support deal");
        lead.setOwner(new Employee(1));
        lead = run(main, new SetLeadRequest(lead));
        SupportCase parent = save(main, "Printer fleet", 1, 3);
        SupportCase supportCase = new SupportCase();
        supportCase.setName("Printer jams");
        supportCase.setFlags(256);
        supportCase.setOwner(new Employee(1));
        supportCase.setRelation(new Entity(11, "Pat Person"));
        supportCase.setCompany(new Entity(10, "Globex Corporation"));
        supportCase.setLeadID(lead.getLeadID());
        supportCase.setEntryID_Parent(parent.getEntryID());
        // This single due date must appear both as "Mar 14, 2031" in the deadline value and as
        // "3/14/2031" in the project deadline.
        supportCase.setDateDue("2031-03-14 09:00:00");
        // Priority 3 appears as High and status 4 as Waiting on customer in the assertions below.
        supportCase.setPriority(3);
        supportCase.setStatus(4);
        Tag bug = new Tag(4, "Bug");
        bug.setName("Bug");
        supportCase.setTags(Arrays.asList(bug));
        // Custom field 131 carries the value Gadget; the view shows its label in upper case as
        // PRODUCT.
        CustomField product = new CustomField(131, "Product", null, 0);
        product.setValue("Gadget");
        supportCase.setCustomFields(Arrays.asList(product));
        supportCase = run(main, new SetCaseRequest(supportCase));
        // A notation with flags 2 and the case's entry ID is expected to appear under the case's
        // Discussions tab.
        Discussion2 talk = new Discussion2();
        talk.setFlags(2);
        talk.setName("Drum order");
        talk.setEntryID(supportCase.getEntryID());
        run(main, new SetNotationRequest(talk));

        Host.drawer(main, "Cases");
        Host.waitUntil(() -> cards(main).contains("Printer jams"));
        Host.tap(main, "Printer jams");
        Host.waitUntil(() -> shows(main, "Globex support deal"));
        // Relation 11, company 10, the lead and owner 1 must all be shown by name once the lead's
        // name appears.
        assertTrue(shows(main, "Pat Person") && shows(main, "Globex Corporation") && shows(main, "Alice Admin"));
        assertTrue(shows(main, "Printer fleet") && shows(main, "High") && shows(main, "Waiting on customer"));
        assertTrue(text(main, R.id.deadline_value).contains("Mar 14, 2031"));
        assertEquals("3/14/2031", text(main, R.id.proj_deadline));
        assertTrue(text(main, R.id.tags).contains("Bug"));
        // Each tab of the case view is tapped before its content is checked.
        Host.tap(main, "Custom Fields");
        assertTrue(shows(main, "PRODUCT") && shows(main, "Gadget"));
        Host.tap(main, "Activity Stream");
        Host.tap(main, "Discussions");
        Host.waitUntil(() -> Host.texts(main).contains("Drum order"));
    }

    @Test
    public void addThroughTheFormWithEveryFieldThenEditAndDelete() throws Exception {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Cases");
        shadowOf(main).clickMenuItem(R.id.add);
        CaseAddEditActivity add = open(main);
        Host.waitUntil(() -> shows(add, "Details"));
        // Saving with an empty title must show the error and keep the form open.
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(() -> shows(add, "Title is required"));
        assertFalse(add.isFinishing());

        enter(add, "Title", "Printer jams");
        Host.tap(add, "Details");
        choose(add, R.id.person_chooser, "Person", "Pat Person");
        choose(add, R.id.company_chooser, "Globex Corporation");
        ((Spinner) add.findViewById(R.id.status_spinner)).setSelection(1);
        ((Spinner) add.findViewById(R.id.priority_spinner)).setSelection(3);
        // The deadline switch is turned on before a date is picked. The month argument is
        // zero-based: 2031, 2, 14 is later shown as 3/14/2031.
        click(add, R.id.switch_deadline);
        pickDate(add, R.id.date_due, 2031, 2, 14);
        Host.tap(add, "Custom Fields");
        // Position 2 of the Product spinner is later shown as Gadget.
        spinnerAfter(add, "Product").setSelection(2);
        Host.tap(add, "Tags");
        Host.tap(add, "Manage tags");
        Host.settle();
        // Ticking the first entry of the tag dialog gives the case the tag Bug.
        checkInDialog(0);
        shadowOf(add).clickMenuItem(R.id.save);
        // back returns to the list activity, which then shows the saved case.
        back(main, add);

        Host.waitUntil(() -> cards(main).contains("Printer jams"));
        assertTrue(shows(main, "Waiting on customer") && shows(main, "Pat Person"));
        Host.tap(main, "Printer jams");
        Host.waitUntil(() -> shows(main, "Globex Corporation"));
        assertTrue(shows(main, "High") && shows(main, "Gadget") && text(main, R.id.tags).contains("Bug"));
        assertEquals("3/14/2031", text(main, R.id.proj_deadline));

        // An edit keeps the case's last-contact date, which the app shows nowhere.
        JsonObject stored = stored("entry").stream().filter(e -> e.get("Name").getAsString().equals("Printer jams")).findFirst().get();
        // The date is written straight into the server's record of the case; the assertion after
        // the edit checks that it survives.
        stored.addProperty("DateLastContact", "2031-01-02 10:00:00");
        shadowOf(main).clickMenuItem(R.id.edit);
        CaseAddEditActivity edit = open(main);
        Host.waitUntil(() -> shows(edit, "Details"));
        enter(edit, "Title", "Printer jams again");
        shadowOf(edit).clickMenuItem(R.id.save);
        back(main, edit);
        Host.waitUntil(() -> shows(main, "Printer jams again"));
        assertEquals("2031-01-02 10:00:00", stored.get("DateLastContact").getAsString());

        // A delete without a network fails; a save afterwards keeps the case.
        shadowOf(main).clickMenuItem(R.id.edit);
        CaseAddEditActivity failed = open(main);
        Host.waitUntil(() -> shows(failed, "Details"));
        // The network is cut after the form has loaded, so only the delete request fails.
        Host.online(false);
        shadowOf(failed).clickMenuItem(R.id.delete);
        Host.settle();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> Host.dialogTexts().contains("Network error"));
        // The network is restored before the save, so the save reaches the server; the stored
        // record must keep its name and carry no true Delete flag.
        Host.online(true);
        Host.tapInDialog("OK");
        shadowOf(failed).clickMenuItem(R.id.save);
        back(main, failed);
        assertTrue(stored("entry").stream().anyMatch(e -> e.get("Name").getAsString().equals("Printer jams again")
                && !(e.has("Delete") && e.get("Delete").getAsBoolean())));

        shadowOf(main).clickMenuItem(R.id.edit);
        CaseAddEditActivity delete = open(main);
        Host.waitUntil(() -> shows(delete, "Details"));
        // This delete runs online. Once the list header "All Cases" is shown again, the renamed
        // case must be gone.
        shadowOf(delete).clickMenuItem(R.id.delete);
        Host.settle();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        back(main, delete);
        Host.waitUntil(() -> shows(main, "All Cases"));
        assertFalse(cards(main).contains("Printer jams again"));
    }

    /**
     * Finds the input that follows a caption in the same parent layout; if the layout order
     * differs, the cast or the index lookup fails.
     */
    private static Spinner spinnerAfter(Activity form, String label) {
        TextView caption = (TextView) Host.find(form, label);
        ViewGroup grid = (ViewGroup) caption.getParent();
        return (Spinner) grid.getChildAt(grid.indexOfChild(caption) + 1);
    }

    @Test
    public void quickAddNeedsTitleAndClientThenSavesTheCaseWithItsType() throws Exception {
        MainActivity main = Host.logIn();
        quickAdd(main, "Cases");
        enter(main, "Title", "Scanner offline");
        shadowOf(main).clickMenuItem(R.id.save);
        // A title alone is not enough: saving without a client must show the required-fields
        // message.
        Host.waitUntil(() -> shows(main, "Please fill in the required fields"));

        choose(main, R.id.client_chooser, "Globex Corporation");
        ((Spinner) main.findViewById(R.id.category_spinner)).setSelection(2);
        Host.tap(main, "Manage tags");
        Host.settle();
        checkInDialog(0);
        shadowOf(main).clickMenuItem(R.id.save);
        // The toast is the only sign on this screen that the case was saved.
        Host.waitUntil(() -> "Case Saved".equals(ShadowToast.getTextOfLatestToast()));

        Host.drawer(main, "Cases");
        Host.waitUntil(() -> cards(main).contains("Scanner offline"));
        Host.tap(main, "Scanner offline");
        Host.waitUntil(() -> shows(main, "Globex Corporation"));
        // No status or owner was chosen, yet the case shows Open and owner 1's name.
        assertTrue(shows(main, "Open") && shows(main, "Alice Admin") && text(main, R.id.tags).contains("Bug"));
        JsonObject saved = stored("entry").stream().filter(e -> e.get("Name").getAsString().equals("Scanner offline")).findFirst().get();
        assertEquals("Problem", saved.getAsJsonObject("Type").get("Name").getAsString());
    }

    @Test
    public void replyByEmailStoresTheMessageAgainstTheCaseWithItsNewStatus() throws Exception {
        MainActivity main = Host.logIn();
        SupportCase supportCase = new SupportCase();
        supportCase.setName("Printer jams");
        supportCase.setFlags(256);
        supportCase.setOwner(new Employee(1));
        // Relation 11 is the contact whose address the reply is sent to.
        supportCase.setRelation(new Entity(11));
        supportCase.setStatus(3);
        supportCase = run(main, new SetCaseRequest(supportCase));

        Host.drawer(main, "Cases");
        Host.waitUntil(() -> cards(main).contains("Printer jams"));
        Host.tap(main, "Printer jams");
        Host.waitUntil(() -> shows(main, "Pat Person"));
        shadowOf(main).clickMenuItem(R.id.reply);
        CaseReplyActivity reply = open(main);
        Host.waitUntil(() -> shows(reply, "Add Cc"));
        shadowOf(reply).clickMenuItem(R.id.save);
        // Saving with no message must show the error and keep the reply open.
        Host.waitUntil(() -> shows(reply, "Message is required"));
        assertFalse(reply.isFinishing());

        Spinner from = (Spinner) reply.findViewById(R.id.from);
        // The From spinner lists two addresses; selecting position 1 makes the second one the
        // sender.
        assertEquals(Arrays.asList("support@acme.example", "admin@acme.example"),
                Arrays.asList(from.getAdapter().getItem(0), from.getAdapter().getItem(1)));
        from.setSelection(1);
        click(reply, R.id.message);
        // Clicking the message opens the rich-text editor, whose saved text returns to the reply
        // when back is called.
        RichtextEditorActivity editor = open(reply);
        ((EditText) editor.findViewById(R.id.editor)).setText("We sent a new drum.");
        shadowOf(editor).clickMenuItem(R.id.save);
        back(reply, editor);
        // Each Cc and Bcc choice is stored as an address followed by ";".
        choose(reply, R.id.add_cc, "Bob Builder");
        choose(reply, R.id.add_bcc, "Globex Corporation");
        // Switching on the signature adds the closing "Kind regards" to the body and stores
        // pref_attach_sig as true.
        click(reply, R.id.switch_attach_email_signature);
        ((Spinner) reply.findViewById(R.id.status_spinner)).setSelection(2);
        Host.settle();
        shadowOf(reply).clickMenuItem(R.id.save);
        back(main, reply);

        // Because the server was restarted before this test, the one stored message is the reply.
        JsonObject message = stored("message").iterator().next();
        assertEquals(supportCase.getEntryID(), message.get("EntryID").getAsInt());
        assertEquals("admin@acme.example", message.get("From").getAsString());
        assertEquals("pat@globex.example", message.get("To").getAsString());
        assertEquals("bob@acme.example;", message.get("CC").getAsString());
        assertEquals("info@globex.example;", message.get("BCC").getAsString());
        assertTrue(message.get("Body").getAsString().startsWith("We sent a new drum."));
        assertTrue(message.get("Body").getAsString().contains("Kind regards"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("pref_attach_sig", false));

        Host.drawer(main, "Cases");
        Host.waitUntil(() -> shows(main, "Closed"));
        Host.tap(main, "Printer jams");
        // The case view shows the sent message under a subject made of the case name plus a
        // bracketed tag that ends in the entry ID.
        String subject = "Printer jams [ACME #0-" + supportCase.getEntryID() + "]";
        Host.waitUntil(() -> shows(main, subject));
    }

    @Test
    public void aReplyWrittenAfterTheScreenTurnsIsSent() throws Exception {
        MainActivity main = Host.logIn();
        SupportCase supportCase = new SupportCase();
        supportCase.setName("Printer jams");
        supportCase.setFlags(256);
        supportCase.setRelation(new Entity(11));
        supportCase = run(main, new SetCaseRequest(supportCase));
        // The reply screen is built directly rather than opened from the list, so the services it
        // uses are bound first.
        Host.bindServices();
        Intent intent = new Intent(main, CaseReplyActivity.class).putExtra("primary_key", supportCase.getEntryID());
        ActivityController<CaseReplyActivity> screen = Robolectric.buildActivity(CaseReplyActivity.class, intent).setup();
        Host.waitUntil(() -> shows(screen.get(), "Add Cc"));
        // recreate rebuilds the screen as a configuration change would. The message is then
        // written into the new instance, which must still send it and finish.
        screen.recreate();
        CaseReplyActivity reply = screen.get();
        Host.waitUntil(() -> shows(reply, "Add Cc"));
        click(reply, R.id.message);
        RichtextEditorActivity editor = open(reply);
        ((EditText) editor.findViewById(R.id.editor)).setText("We sent a new drum.");
        shadowOf(editor).clickMenuItem(R.id.save);
        back(reply, editor);
        shadowOf(reply).clickMenuItem(R.id.save);
        // Finishing is the sign that the send completed, so the stored body is read only after it.
        Host.waitUntil(reply::isFinishing);
        assertTrue(stored("message").iterator().next().get("Body").getAsString().startsWith("We sent a new drum."));
    }
}
