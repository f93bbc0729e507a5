/*
 * Drives the projects screens under Robolectric against data seeded once for the whole class: a
 * lead and a tree of entries, in which Office move holds Furniture and Pack archive, and Furniture
 * holds Book movers. Before each test the ProjectFilters singleton is cleared by reflection, so
 * only filter choices kept outside memory can carry over, which the first test checks. The tests
 * cover the list and its filter sheet, a project's view and tree, the full form across its tabs
 * with edit, archive and delete, and quick add into a parent's tree, all using helpers shared with
 * the task tests.
 */
package com.weldenix.activity.controllers.projects;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.IntroScreenActivity;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.models.filterstate.ProjectFilters;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;

import static com.weldenix.activity.controllers.tasks.TaskJobsTest.assertOrder;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.assertShows;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.assertShowsStart;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.choose;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.comeBack;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.date;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.open;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.pick;
import static com.weldenix.activity.Host.quickAdd;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.seedWith;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.selection;
import static com.weldenix.activity.Host.tapInDialog;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.typeField;
import static com.weldenix.activity.controllers.tasks.TaskJobsTest.typeInto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The projects list and its filters, a project's view and tree, adding, editing, archiving and deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class ProjectJobsTest {

    @BeforeClass
    public static void seed() throws IOException {
        // Office move's milestones total 100 × 2 + 250.5 × 1 = 450.50, shown in its view. Only Old
        // intranet and Website relaunch carry a DateLastModified, and they are the two that PAST
        // MONTH later keeps.
        seedWith("project", "{lead: [{LeadID: 20, Name: 'Acme renewal', Status: 0, Owner: {EntityID: 1}}],"
                + "entry: [{EntryID: 50, Name: 'Office move', Flags: 16, Priority: 2, Owner: {EntityID: 1, Name: 'Alice Admin'},"
                + "  Members: [{EntityID: 2, Name: 'Bob Builder'}], LeadID: 20, CommissionType: 2, CommissionValue: 5,"
                + "  BillingModel: 1, BillingMilestones: [{Name: 'Design', Price: '100', Quantity: '2'}, {Name: 'Build', Price: '250.5', Quantity: '1'}],"
                + "  ProgressOwnStageGroup: 1, DateStart: '2020-12-01 09:00:00', DateStartString: '2020-12-01 09:00:00',"
                + "  DateEnd: '2021-01-31 17:00:00', DateEndString: '2021-01-31 17:00:00',"
                + "  Tags: [{TagID: 3, Name: 'Internal', Color: '#009688'}], CustomFields: [{FieldID: 60, FieldID_CopiedFrom: 121, Value: 'PO-77'}]},"
                + " {EntryID: 51, Name: 'Furniture', Flags: 16, EntryID_Parent: 50, Owner: {EntityID: 1}},"
                + " {EntryID: 52, Name: 'Book movers', Flags: 128, EntryID_Parent: 51, Owner: {EntityID: 1}},"
                + " {EntryID: 53, Name: 'Pack archive', Flags: 128, EntryID_Parent: 50, Owner: {EntityID: 1}},"
                + " {EntryID: 54, Name: 'Old intranet', Flags: 524304, Priority: 1, Owner: {EntityID: 1, Name: 'Alice Admin'}, DateLastModified: RECENT},"
                + " {EntryID: 55, Name: 'Website relaunch', Flags: 16, Priority: 3, Owner: {EntityID: 1, Name: 'Alice Admin'}, DateLastModified: RECENT}]}");
    }

    /** A new run of the app forgets the filter choices it held in memory. */
    @Before
    public void newRun() throws ReflectiveOperationException {
        // mInstance is static, so set(null, null) clears it without needing an instance.
        Field instance = ProjectFilters.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Opens the filter sheet, taps each label in the order given, applies the choices and lets the
     * list settle.
     */
    private static void filter(Activity main, String... choices) {
        Host.tap(main, "Filter");
        for (String choice : choices) {
            Host.tap(main, choice);
        }
        Host.tap(main, "Apply");
        Host.settle();
    }

    /** Taps "Add milestone" and types into the new row, field by field. */
    private static void addMilestone(Activity screen, String... values) {
        Host.tap(screen, "Add milestone");
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.billing_container);
        // The new row is the last child of billing_container, so the values go into the row just
        // added.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        // Values are read in name, price, quantity order, so at least three must be given.
        int[] fields = {R.id.name, R.id.price, R.id.qty_value};
        for (int i = 0; i < fields.length; i++) {
            EditText field = (EditText) row.findViewById(fields[i]);
            field.requestFocus();
            field.setText(values[i]);
        }
    }

    @Test
    public void theListsFiltersApplyAndAreKeptForTheNextRun() throws ReflectiveOperationException {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Projects");
        assertShows(main, "Office move", "Website relaunch");
        // Old intranet is left out of the default list, and the child Furniture stays inside its
        // parent's tree.
        assertFalse(Host.texts(main).contains("Old intranet"));
        assertFalse(Host.texts(main).contains("Furniture"));
        filter(main, "PAST MONTH", "ALL ITEMS", "PRIORITY");
        // After these choices Website relaunch is listed before Old intranet, and Office move
        // drops out.
        assertOrder(main, "Website relaunch", "Old intranet");
        assertFalse(Host.texts(main).contains("Office move"));

        // newRun clears the in-memory filters as a new process would; the intro screen then leads
        // through two followed activities to a new main screen.
        newRun();
        MainActivity next = Host.follow(Host.follow(Host.launch(IntroScreenActivity.class, new Intent())));
        Host.drawer(next, "Projects");
        assertOrder(next, "Website relaunch", "Old intranet");
        assertFalse(Host.texts(next).contains("Office move"));
        Host.tap(next, "Filter");
        // The filter sheet shows the restored choices ticked.
        assertShows(next, "[x] PAST MONTH", "[x] ALL ITEMS", "[x] PRIORITY");
    }

    @Test
    public void viewingAProjectShowsItsDetailsAndTreeWhoseItemsOpen() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Projects");
        Host.tap(main, "Office move");
        Host.waitUntil(() -> Host.texts(main).contains("Project Tree"));
        // $450.50 is the sum of the seeded milestones, and the date shown is the seeded end date.
        assertShows(main, "1/31/2021", "Alice Admin", "Delivery", "Milestone", "$450.50", "Normal", "Bob Builder", "Acme renewal", "Percentage", "Internal");
        // The start date is matched by its beginning only.
        assertShowsStart(main, "Dec 1, 2020, 9");
        Host.tap(main, "Custom Fields");
        assertShows(main, "PO NUMBER", "PO-77");
        Host.tap(main, "Project Tree");
        // The tree lists Furniture, then its child Book movers, then Pack archive, following the
        // seeded parents.
        assertOrder(main, "Furniture", "Book movers", "Pack archive");
        Host.tap(main, "Book movers");
        // Opening Book movers replaces the project view with the task's view, so the wait lasts
        // until Project Tree is gone.
        Host.waitUntil(() -> Host.texts(main).contains("Activity Stream") && !Host.texts(main).contains("Project Tree"));
        assertShows(main, "Task", "Book movers");

        Host.drawer(main, "Projects");
        filter(main, "ONLY NEW UPDATED ITEMS");
        assertShows(main, "Website relaunch");
        assertFalse(Host.texts(main).contains("Office move"));
    }

    @Test
    public void aProjectAddedThroughTheFormKeepsItsDetailsThenEditArchiveAndDeleteWork() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Projects");
        Activity add = open(main, R.id.add);
        // The form's starting intent is kept so comeBack can deliver the result against it later.
        Intent adding = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(add).clickMenuItem(R.id.save);
        assertShows(add, "Title is required");
        assertFalse(add.isFinishing());

        typeInto(add, "Title", "Warehouse");
        add.findViewById(R.id.description).performClick();
        // The description editor is not run; its result goes straight to the form, with
        // edit_description holding HTML that the view shows as Second site.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("edit_description", "<i>Second</i> site"));
        Host.tap(add, "Members");
        pick(add, R.id.client_chooser, selection(new Entity(10, "Globex Corporation")));
        pick(add, R.id.manage_employees, selection(new Entity(2, "Bob Builder")));
        Host.tap(add, "Settings");
        Host.tap(add, "Perpetual");
        // Months are zero-based, so 2027, 2, 1 shows as Mar 1, 2027.
        date(add, R.id.date_from, 2027, 2, 1);
        date(add, R.id.date_to, 2027, 5, 30);
        choose(add, R.id.priority, "High");
        choose(add, R.id.project_types_spinner1, "Delivery");
        choose(add, R.id.stage_spinner, "In progress");
        choose(add, R.id.default_activity, "Meetings");
        Host.tap(add, "Tasks inherit triggers");
        Host.tap(add, "Billing");
        choose(add, R.id.spinner_billing_type, "Milestone");
        addMilestone(add, "Survey", "120", "3");
        // The milestones 120 × 3 and 200 × 2 total the $760.00 the view shows.
        addMilestone(add, "Fit-out", "200", "2");
        LeadResponse lead = new LeadResponse();
        lead.setLeadID(20);
        lead.setName("Acme renewal");
        // The lead chooser receives a selection extra holding a LeadResponse for the seeded lead
        // 20.
        pick(add, R.id.lead_chooser, new Intent().putExtra("selection", lead));
        choose(add, R.id.spinner_commission, "Fixed Amount");
        typeInto(add, "Commission", "75");
        Host.tap(add, "Custom Fields");
        typeField(add, "PO number", "PO-88");
        Host.tap(add, "Tags");
        Host.tap(add, "Manage tags");
        tapInDialog("Internal");
        tapInDialog("OK");
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(add::isFinishing);
        // comeBack hands main a RESULT_OK with no data for the add intent.
        comeBack(main, adding, Activity.RESULT_OK, null);

        Host.tap(main, "Warehouse");
        Host.waitUntil(() -> Host.texts(main).contains("Project Tree"));
        assertShows(main, "Second site", "Globex Corporation", "Delivery", "Milestone", "$760.00", "High", "Bob Builder", "Acme renewal",
                "Fixed Amount", "$75.00", "Internal");
        assertShowsStart(main, "Mar 1, 2027");
        Host.tap(main, "Custom Fields");
        assertShows(main, "PO-88");

        Activity edit = open(main, R.id.edit);
        Intent editing = shadowOf(main).getNextStartedActivityForResult().intent;
        Host.tap(edit, "Settings");
        // The edit form reloads the saved settings, with Perpetual unticked and inheriting
        // triggers ticked.
        assertShows(edit, "[ ] Perpetual", "High", "Delivery", "In progress", "Meetings", "[x] Tasks inherit triggers");
        Host.tap(edit, "Billing");
        View survey = Host.find(edit, "Survey");
        // Climbs from the Survey text to the row that holds its icon, whose click removes that
        // milestone: 760 − 360 leaves $400.00.
        while (survey.findViewById(R.id.icon) == null) {
            survey = (View) survey.getParent();
        }
        survey.findViewById(R.id.icon).performClick();
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.waitUntil(edit::isFinishing);
        comeBack(main, editing, Activity.RESULT_OK, null);
        assertShows(main, "$400.00");

        Activity archive = open(main, R.id.edit);
        Intent archiving = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(archive).clickMenuItem(R.id.archive);
        tapInDialog("Yes");
        Host.waitUntil(archive::isFinishing);
        // After Yes, the archived Warehouse is hidden from the default list; ONLY INACTIVE ITEMS
        // shows it beside the seeded Old intranet.
        comeBack(main, archiving, Activity.RESULT_OK, null);
        Host.drawer(main, "Projects");
        assertFalse(Host.texts(main).contains("Warehouse"));
        filter(main, "ONLY INACTIVE ITEMS");
        assertShows(main, "Warehouse", "Old intranet");

        Host.tap(main, "Warehouse");
        Host.waitUntil(() -> Host.texts(main).contains("Project Tree"));
        assertShows(main, "Warehouse", "$400.00");
        Activity delete = open(main, R.id.edit);
        Intent deleting = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(delete).clickMenuItem(R.id.delete);
        tapInDialog("Delete");
        Host.waitUntil(delete::isFinishing);
        // The delete step passes the form's own result intent back, so main receives what the form
        // set.
        comeBack(main, deleting, Activity.RESULT_OK, shadowOf(delete).getResultIntent());
        Host.waitUntil(() -> Host.texts(main).contains("Filter"));
        // Old intranet, hidden by default, still shows, so the inactive filter was kept after the
        // delete.
        assertShows(main, "Old intranet");
        assertFalse(Host.texts(main).contains("Warehouse"));
    }

    @Test
    public void quickAddSavesAProjectIntoItsParentsTree() {
        MainActivity main = Host.logIn();
        quickAdd(main, "Projects");
        shadowOf(main).clickMenuItem(R.id.save);
        assertShows(main, "Title is required");

        typeInto(main, "Title", "Storage");
        // The attached chooser receives Office move, entry 50, as the parent.
        pick(main, R.id.attached_chooser, new Intent().putExtra("selection", new EntrySearchResponse(50, "Office move", 16, false)));
        Host.tap(main, "All employees");
        choose(main, R.id.priority, "Low");
        choose(main, R.id.psg_spinner, "Delivery");
        shadowOf(main).clickMenuItem(R.id.save);
        Host.waitUntil(() -> Host.texts(main).contains("Dashboard"));
        // Quick add returns to the Dashboard with a Project Saved toast.
        assertEquals("Project Saved", ShadowToast.getTextOfLatestToast());

        Host.drawer(main, "Projects");
        // The new project is a child, so it is absent from the top list and found in Office move's
        // Project Tree instead.
        assertFalse(Host.texts(main).contains("Storage"));
        Host.tap(main, "Office move");
        Host.waitUntil(() -> Host.texts(main).contains("Project Tree"));
        Host.tap(main, "Project Tree");
        Host.tap(main, "Storage");
        Host.waitUntil(() -> Host.texts(main).contains("Storage") && Host.texts(main).contains("Low"));
        assertShows(main, "Office move", "All employees", "Delivery");
    }
}
