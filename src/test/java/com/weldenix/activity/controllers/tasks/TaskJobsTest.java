/*
 * Runs the task features end to end against a stub server: the list and its filters, a task's
 * detail tabs, the full add and edit form, quick-add and delete. It also covers failures such as a
 * stopped server or going offline. The class seed writes one seed file, and before each test the
 * server restarts from it and the held filter state is cleared, so tests see neither each other's
 * data nor their filter choices. The static helpers drive widgets as a user would and answer the
 * screens a tap starts. comeBack replays what a screen goes through while one it started is on
 * top.
 */
package com.weldenix.activity.controllers.tasks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.IntroScreenActivity;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.tasks.edit.TaskAddEditActivity;
import com.weldenix.activity.controllers.tasks.view.ViewTaskFragment;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.models.filterstate.TaskFilters;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.weldenix.activity.Host.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tasks list and its filters, a task's view, adding (form and quick-add), editing and
 * deleting a task. The public static helpers are shared with the projects' job test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class TaskJobsTest {

    /**
     * Runs once for the class, before the per-test restarts read the seed. Task 31 carries every
     * detail the view test checks and links to lead 20 and parent 30. Tasks 32 and 33 get a last
     * change three days back, so the past-month filter keeps them while 31, which has none, drops
     * out. Notes 40 and 41 belong to task 31 and fill its stream and discussions.
     */
    @BeforeClass
    public static void seed() throws IOException {
        seedWith("task", "{lead: [{LeadID: 20, Name: 'Acme renewal', Status: 0, Owner: {EntityID: 1}}],"
                + "entry: [{EntryID: 30, Name: 'Website relaunch', Flags: 16, Owner: {EntityID: 1, Name: 'Alice Admin'}},"
                + " {EntryID: 31, Name: 'Prepare offer', Flags: 128, Priority: 3, Owner: {EntityID: 1, Name: 'Alice Admin'},"
                + "  Relation: {EntityID: 11, Name: 'Pat Person', Flags: 68}, LeadID: 20, EntryID_Parent: 30, Location: 'Head office',"
                + "  DateDue: '2020-06-20 15:00:00', DateDueString: '2020-06-20 15:00:00', IntervalType: 2, FrequencyInterval: 1,"
                + "  OffsetsRule: 'FREQ=WEEKLY;INTERVAL=1;', Tags: [{TagID: 5, Name: 'Follow-up', Color: '#FFC107'}],"
                + "  CustomFields: [{FieldID: 60, FieldID_CopiedFrom: 151, Value: 'CC-7'}]},"
                + " {EntryID: 32, Name: 'File expenses', Flags: 524416, Priority: 1, Owner: {EntityID: 1, Name: 'Alice Admin'}, DateLastModified: RECENT},"
                + " {EntryID: 33, Name: 'Call supplier', Flags: 128, Priority: 2, Owner: {EntityID: 1, Name: 'Alice Admin'}, DateLastModified: RECENT}],"
                + "notation: [{NotationID: 40, Name: 'Kick-off questions', Note: 'Which format?', Flags: 2, EntryID: 31, Owner: {EntityID: 2}},"
                + " {NotationID: 41, Name: 'Call notes', Note: 'Pat wants it by Friday', Flags: 0, EntryID: 31, Owner: {EntityID: 1}}]}");
    }

    /** Makes the replacement server start from its seed plus these records (kind: list); RECENT is three days ago. */
    public static void seedWith(String name, String records) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // RECENT becomes a quoted UTC time three days before now, in the server's date pattern, so
        // it parses as a string value.
        String recent = "'" + LocalDateTime.now(ZoneOffset.UTC).minusDays(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "'";
        // Gson's parseString is lenient, which accepts the unquoted names and single quotes of the
        // records. Each top-level kind replaces the base seed's list of that kind as a whole,
        // since JsonObject.add overwrites an existing member; kinds not named keep their base
        // records.
        JsonParser.parseString(records.replace("RECENT", recent)).getAsJsonObject().entrySet().forEach(e -> seed.getAsJsonObject("records").add(e.getKey(), e.getValue()));
        Files.write(Paths.get("target/" + name + "-seed.json"), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The caller's name keeps each seed in its own file under target; the property points the
        // server restarts at it.
        System.setProperty("stubserver.seed", "target/" + name + "-seed.json");
    }

    @Before
    public void freshServer() {
        // Records that one test creates or deletes do not reach the next test, because each test
        // starts again from the seed.
        Host.restartServer();
    }

    /** A new run of the app forgets the filter choices it held in memory. */
    @Before
    public void newRun() throws ReflectiveOperationException {
        // Clearing the static field drops the held filter state, as a cold start would. The filter
        // test also calls this mid-test, so what it then sees must come from stored choices.
        java.lang.reflect.Field instance = TaskFilters.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Goes back to a screen when the one it started for a result finishes, as the system does (with no result when started is null). */
    public static void comeBack(Activity screen, Intent started, int result, Intent data) {
        Instrumentation instrumentation = new Instrumentation();
        // The order is pause, stop, the result, then restart, start and resume, so the result
        // arrives before the screen resumes, as the system orders it.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        if (started != null) {
            shadowOf(screen).receiveResult(started, result, data);
        }
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        instrumentation.callActivityOnResume(screen);
        Host.settle();
    }

    /** Types into the field with the hint after tapping into it, as a finger does, so it has the focus. */
    public static void typeInto(Activity screen, String hint, String value) {
        Host.type(screen, hint, value);
        // Looks the field up again by the value it now shows and focuses it, as tapping into it
        // would.
        Host.find(screen, value).requestFocus();
    }

    /** Types into the custom field with the label, after tapping into it. */
    public static void typeField(Activity screen, String label, String value) {
        View name = Host.scrollTo(screen, label);
        ViewGroup grid = (ViewGroup) name.getParent();
        // The input must be the label's next sibling in the same parent; any other layout makes
        // the cast fail or picks the wrong view.
        EditText field = (EditText) grid.getChildAt(grid.indexOfChild(name) + 1);
        field.setText(value);
        field.requestFocus();
    }

    public static void choose(Activity screen, int spinnerId, String item) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares each item's string form, so the first item whose text matches exactly is
            // chosen; a missing item fails the test with its name.
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no " + item + " in the spinner");
    }

    /** Taps a chooser; the picker screen it opens answers with the data. */
    public static void pick(Activity screen, int chooserId, Intent answer) {
        screen.findViewById(chooserId).performClick();
        // Takes the started intent off the queue and answers it at once with RESULT_OK, so the
        // picker screen itself never runs.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, answer);
        Host.settle();
    }

    public static Intent selection(Parcelable... chosen) {
        // Multi-choice pickers answer with a list under selection. The attached and lead choosers
        // are answered with a single parcelable instead, which the callers build inline.
        return new Intent().putParcelableArrayListExtra("selection", new ArrayList<>(Arrays.asList(chosen)));
    }

    /** Taps the date chooser and picks the day in its dialog (month from 0). */
    public static void date(Activity screen, int chooserId, int year, int month, int day) {
        screen.findViewById(chooserId).performClick();
        Host.settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        // The month counts from 0, so the quick-add test's month 1 is February. The day is set on
        // the newest dialog and confirmed with its OK button.
        tapInDialog("OK");
    }

    /** Opens the add/edit screen that the menu item starts, once it has loaded. */
    public static Activity open(Activity from, int menuItem) {
        shadowOf(from).clickMenuItem(menuItem);
        Activity screen = Host.follow(from);
        // The Tags text is the sign that the form has loaded, before any field is touched.
        Host.waitUntil(() -> Host.texts(screen).contains("Tags"));
        return screen;
    }

    public static void assertShows(Activity screen, String... texts) {
        List<String> shown = Host.texts(screen);
        for (String text : texts) {
            assertTrue(text + " not in " + shown, shown.contains(text));
        }
    }

    /** Texts that start so show. */
    public static void assertShowsStart(Activity screen, String... starts) {
        List<String> shown = Host.texts(screen);
        for (String start : starts) {
            // Prefix matches suit texts whose ends, such as a time of day, are not fixed.
            assertTrue(start + " not in " + shown, shown.stream().anyMatch(t -> t.startsWith(start)));
        }
    }

    /** The texts show in this order. */
    public static void assertOrder(Activity screen, String... texts) {
        List<String> shown = Host.texts(screen);
        for (int i = 1; i < texts.length; i++) {
            // Both texts of each neighbouring pair must be present, the earlier one first. indexOf
            // finds the first occurrence, and a missing later text gives -1, which fails.
            assertTrue(shown.toString(), shown.indexOf(texts[i - 1]) >= 0 && shown.indexOf(texts[i - 1]) < shown.indexOf(texts[i]));
        }
    }

    @Test
    public void theListsFiltersApplyAndAreKeptForTheNextRun() throws ReflectiveOperationException {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Tasks");
        // By default tasks 31 and 33 are listed and 32 is not. Past month, all items and ascending
        // priority then list 32 (priority 1) before 33 (priority 2) and drop 31, which has no
        // recent change.
        assertShows(main, "Prepare offer", "Call supplier");
        assertFalse(Host.texts(main).contains("File expenses"));
        Host.tap(main, "Filter");
        Host.tap(main, "PAST MONTH");
        Host.tap(main, "ALL ITEMS");
        Host.tap(main, "PRIORITY");
        Host.tap(main, "ASCENDING");
        Host.tap(main, "Apply");
        Host.settle();
        assertOrder(main, "File expenses", "Call supplier");
        assertFalse(Host.texts(main).contains("Prepare offer"));

        // Forgetting the held filters and starting again from the intro screen shows the choices
        // were stored, since the list order and the checked filters return without being picked
        // again.
        newRun();
        Activity login = Host.follow(Host.launch(IntroScreenActivity.class, new Intent()));
        MainActivity next = Host.follow(login);
        Host.drawer(next, "Tasks");
        assertOrder(next, "File expenses", "Call supplier");
        assertFalse(Host.texts(next).contains("Prepare offer"));
        Host.tap(next, "Filter");
        assertShows(next, "[x] PAST MONTH", "[x] ALL ITEMS", "[x] PRIORITY", "[x] ASCENDING");
    }

    @Test
    public void viewingATaskShowsItsDetailsFieldsStreamAndDiscussionsAndMarksItRead() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Tasks");
        Host.tap(main, "Prepare offer");
        Host.waitUntil(() -> Host.texts(main).contains("Custom Fields"));
        // Every value here comes from the seeded task 31 and its lead, parent, contact, tag and
        // custom field.
        assertShows(main, "6/20/2020", "Alice Admin", "Pat Person", "Website relaunch", "Acme renewal", "High", "Weekly", "Head office", "Follow-up");
        Host.tap(main, "Custom Fields");
        assertShows(main, "COST CENTRE", "CC-7");
        Host.tap(main, "Activity Stream");
        assertShows(main, "Call notes", "Kick-off questions");
        Host.tap(main, "Discussions");
        assertShows(main, "Kick-off questions", "Which format?");

        Host.drawer(main, "Tasks");
        Host.tap(main, "Filter");
        // With only unread items shown, task 31, just opened, disappears, while 33, never opened,
        // stays.
        Host.tap(main, "ONLY NEW UPDATED ITEMS");
        Host.tap(main, "Apply");
        Host.settle();
        assertShows(main, "Call supplier");
        assertFalse(Host.texts(main).contains("Prepare offer"));
    }

    @Test
    public void aTaskAddedThroughTheFormKeepsEveryDetailThenEditAndDeleteWork() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Tasks");
        Activity add = open(main, R.id.add);
        // Keeps the intent that main started for a result, so comeBack can deliver the add
        // screen's result to it.
        Intent adding = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(add).clickMenuItem(R.id.save);
        // An empty title blocks the save and keeps the form open.
        assertShows(add, "Title is required");
        assertFalse(add.isFinishing());

        typeInto(add, "Title", "Write report");
        add.findViewById(R.id.description).performClick();
        // Answers the description editor directly; its HTML later shows in the view as plain text.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("edit_description", "<b>Quarterly</b> numbers"));
        Host.tap(add, "Details");
        choose(add, R.id.task_types_spinner, "Delivery");
        choose(add, R.id.stage_spinner, "In progress");
        // Ten right-key presses on the seek bar, which the edit screen later shows as 10%.
        for (int i = 0; i < 10; i++) {
            add.findViewById(R.id.seekbar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        choose(add, R.id.priority_spinner, "High");
        pick(add, R.id.contact_chooser, selection(new Entity(11, "Pat Person")));
        Host.tap(add, "All day");
        date(add, R.id.date_from, 2027, 0, 11);
        date(add, R.id.date_to, 2027, 0, 13);
        date(add, R.id.deadline_date, 2027, 0, 15);
        Host.tap(add, "Estimated duration");
        typeInto(add, "Duration", "1.5");
        // The edit screen reads back 1.5 days as 36.0 hours, since 1.5 × 24 = 36.
        choose(add, R.id.est_duration_unit, "Days");
        typeInto(add, "Location", "Room 4");
        choose(add, R.id.recurrence_picker, "Weekly");
        pick(add, R.id.manage_employees, selection(new Entity(2, "Bob Builder")));
        pick(add, R.id.attached_chooser, new Intent().putExtra("selection", new EntrySearchResponse(30, "Website relaunch", 16, false)));
        LeadResponse lead = new LeadResponse();
        lead.setLeadID(20);
        lead.setName("Acme renewal");
        pick(add, R.id.lead_chooser, new Intent().putExtra("selection", lead));
        Host.tap(add, "Custom Fields");
        typeField(add, "Cost centre", "CC-9");
        Host.tap(add, "Tags");
        Host.tap(add, "Manage tags");
        tapInDialog("Follow-up");
        tapInDialog("OK");
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(add::isFinishing);
        comeBack(main, adding, Activity.RESULT_OK, null);

        Host.tap(main, "Write report");
        Host.waitUntil(() -> Host.texts(main).contains("Custom Fields"));
        assertShows(main, "Quarterly numbers", "Pat Person", "Website relaunch", "Acme renewal", "Bob Builder", "High", "Weekly", "Room 4",
                "Follow-up");
        assertShowsStart(main, "Jan 11, 2027, ", "Fri, Jan 15, 2027, ");
        Host.tap(main, "Custom Fields");
        assertShows(main, "CC-9");

        Activity edit = open(main, R.id.edit);
        Intent editing = shadowOf(main).getNextStartedActivityForResult().intent;
        Host.tap(edit, "Details");
        // Checks that type, stage, progress, the unchecked all-day box and the converted duration
        // survived the save and reload.
        assertShows(edit, "Delivery", "In progress", "10%", "[ ] All day", "36.0", "Hours");
        Host.tap(edit, "Description");
        typeInto(edit, "Title", "Write annual report");
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.waitUntil(edit::isFinishing);
        comeBack(main, editing, Activity.RESULT_OK, null);
        assertShows(main, "Write annual report");

        Activity delete = open(main, R.id.edit);
        Intent deleting = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(delete).clickMenuItem(R.id.delete);
        tapInDialog("Delete");
        Host.waitUntil(delete::isFinishing);
        // Passes the delete screen's own result intent on, so main can act on the deletion; the
        // deleted task is then gone while the seeded ones stay.
        comeBack(main, deleting, Activity.RESULT_OK, shadowOf(delete).getResultIntent());
        assertShows(main, "Tasks", "Prepare offer");
        assertFalse(Host.texts(main).contains("Write annual report"));
    }

    @Test
    public void quickAddSavesATaskForAllEmployees() {
        MainActivity main = Host.logIn();
        // Quick-add happens inside the main screen, so the save and its validation error show
        // there.
        Host.quickAdd(main, "Tasks");
        shadowOf(main).clickMenuItem(R.id.save);
        assertShows(main, "Title is required");

        typeInto(main, "Title", "Order paper");
        pick(main, R.id.client_chooser, selection(new Entity(11, "Pat Person")));
        pick(main, R.id.attached_chooser, new Intent().putExtra("selection", new EntrySearchResponse(30, "Website relaunch", 16, false)));
        Host.tap(main, "All employees");
        date(main, R.id.date_due, 2027, 1, 2);
        choose(main, R.id.priority, "Low");
        choose(main, R.id.psg_spinner, "Delivery");
        Host.tap(main, "Manage tags");
        tapInDialog("Follow-up");
        tapInDialog("OK");
        shadowOf(main).clickMenuItem(R.id.save);
        // A successful quick-add returns to the dashboard and confirms with a toast.
        Host.waitUntil(() -> Host.texts(main).contains("Dashboard"));
        assertEquals("Task Saved", ShadowToast.getTextOfLatestToast());

        Host.drawer(main, "Tasks");
        Host.tap(main, "Order paper");
        Host.waitUntil(() -> Host.texts(main).contains("Custom Fields"));
        assertShows(main, "Pat Person", "Website relaunch", "All employees", "Low", "Follow-up");
        assertShowsStart(main, "Tue, Feb 2, 2027, ");
    }

    @Test
    public void aSaveThatCannotReachTheServerLeavesTheFormOpenWithTheError() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Tasks");
        Activity add = open(main, R.id.add);
        typeInto(add, "Title", "Lost task");
        // With the server stopped, save must show a network error dialog and leave the form open
        // with its typed title.
        Host.server().stop();
        try {
            shadowOf(add).clickMenuItem(R.id.save);
            Host.waitUntil(() -> Host.dialogTexts().contains("OK"));
            assertTrue(Host.dialogTexts().contains("Network error"));
            assertFalse(add.isFinishing());
            assertShows(add, "Lost task");
        } finally {
            // Restarting in finally brings the server back even when an assertion throws.
            Host.restartServer();
        }
    }

    @Test
    public void aDeleteThatFailsOfflineIsNotRepeatedByTheNextSave() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Tasks");
        Host.tap(main, "Call supplier");
        Host.waitUntil(() -> Host.texts(main).contains("Custom Fields"));
        Activity edit = open(main, R.id.edit);
        // Going offline makes the delete fail with a dialog. After going back online, the next
        // save must not repeat that delete, so the task is still listed.
        Host.online(false);
        shadowOf(edit).clickMenuItem(R.id.delete);
        tapInDialog("Delete");
        Host.waitUntil(() -> Host.dialogTexts().contains("OK"));
        Host.online(true);
        tapInDialog("OK");
        shadowOf(edit).clickMenuItem(R.id.save);
        Host.waitUntil(edit::isFinishing);
        Host.drawer(main, "Tasks");
        assertShows(main, "Call supplier");
    }

    @Test
    public void anEstimatedDurationThatIsNotANumberSavesAsNone() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Tasks");
        Activity add = open(main, R.id.add);
        typeInto(add, "Title", "Sort invoices");
        Host.tap(add, "Details");
        Host.tap(add, "Estimated duration");
        // A lone dot is not a number; the save must still go through and close the form.
        typeInto(add, "Duration", ".");
        shadowOf(add).clickMenuItem(R.id.save);
        Host.waitUntil(add::isFinishing);
    }

    @Test
    public void aTaskThatNoLongerExistsSendsItsViewBackToTheList() {
        MainActivity main = Host.logIn();
        // Shows the view for an id that is not in the seed. It must fall back to the list, where
        // Filter shows, with the does-not-exist toast.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, ViewTaskFragment.newInstance(999, null)).commit();
        Host.waitUntil(() -> Host.texts(main).contains("Filter"));
        assertEquals(main.getString(R.string.error_entry_does_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theListKeepsItsPlaceWhenTheAppComesBack() throws IOException {
        MainActivity main = Host.logIn();
        // The short screen from the config plus eight more tasks make the list long enough to
        // scroll, so the position after selecting row five is worth comparing.
        for (int i = 1; i <= 8; i++) {
            Host.post(null, "SetEvent", "{e: {Name: 'Errand " + i + "', EventType: 0, Owner: {EntityID: 1}}}");
        }
        Host.drawer(main, "Tasks");
        ListView list = main.findViewById(R.id.list);
        list.setSelection(5);
        Host.settle();
        int first = list.getFirstVisiblePosition();
        // A trip to the background and back, with no result, must keep the same first visible row.
        comeBack(main, null, Activity.RESULT_CANCELED, null);
        assertEquals(first, list.getFirstVisiblePosition());
    }

    @Test
    public void anExpenseATaskIsAttachedToOpensFromTheTask() throws IOException {
        MainActivity main = Host.logIn();
        // Creates an expense, then a task whose parent is that expense, taking the id from the
        // reply's d object. Tapping the parent's name in the task view must open the expense.
        JsonObject expense = JsonParser.parseString(Host.post(null, "SetDisbursementEntry", "{e: {Name: 'Taxi fare'}}")).getAsJsonObject();
        Host.post(null, "SetEvent", "{e: {Name: 'Claim taxi', EventType: 0, Owner: {EntityID: 1}, EntryID_Parent: " + expense.getAsJsonObject("d").get("EntryID") + "}}");
        Host.drawer(main, "Tasks");
        Host.tap(main, "Claim taxi");
        Host.waitUntil(() -> Host.texts(main).contains("Taxi fare"));
        Host.tap(main, "Taxi fare");
        Host.settle();
        assertTrue(Host.texts(main).toString(), Host.texts(main).contains("Expense"));
    }

    @Test
    public void theTagChoiceStillShowsItsTagsAfterTheScreenTurns() {
        MainActivity main = Host.logIn();
        // The add/edit screen is built directly here rather than from main, so the app's services
        // are bound first; key 31 is the seeded task with the Follow-up tag.
        Host.bindServices();
        Intent intent = new Intent(main, TaskAddEditActivity.class).putExtra("primary_key", 31);
        ActivityController<TaskAddEditActivity> screen = Robolectric.buildActivity(TaskAddEditActivity.class, intent).setup();
        Host.waitUntil(() -> Host.texts(screen.get()).contains("Tags"));
        Host.tap(screen.get(), "Tags");
        Host.tap(screen.get(), "Manage tags");
        // Recreates the screen with the tag dialog open, then taps a tag and OK, so the test fails
        // unless the dialog still lists its tags afterwards.
        screen.recreate();
        tapInDialog("Follow-up");
        tapInDialog("OK");
    }
}
