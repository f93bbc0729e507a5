/*
 * Runs the app's Timesheets screens against a test server that is restarted before each test.
 * Timesheets are seeded by sending SetEventRequest through the main screen's SpiceManager, with
 * UTC times built from at(...). Timers are seeded by inserting rows straight into the timer
 * content provider. The tests then read what the screens show, driving each form field by field
 * with the helpers at the bottom. back hands a finished form's result to the main screen and runs
 * it through a pause-to-resume cycle so it refreshes; TimerJobsTest also uses type, choose and
 * back.
 */
package com.weldenix.activity.controllers.timesheets;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ListView;
import android.widget.Spinner;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.db.TimesheetContract;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import static com.weldenix.activity.controllers.events.EventJobsTest.at;
import static com.weldenix.activity.controllers.events.EventJobsTest.pickTime;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timesheets of a day, viewing, and adding, editing and deleting timesheets. */
@RunWith(RobolectricTestRunner.class)
public class TimesheetJobsTest {

    @Before
    public void freshServer() {
        // Restarting the server keeps timesheets saved by one test out of the next test's lists.
        Host.restartServer();
    }

    @Test
    public void theTimesheetsOfADayWithTheirTotalAndTheRunningTimersOnTop() {
        MainActivity main = Host.logIn();
        // Today holds 9:00–10:30 (1.5 h) and 13:00–15:15 (2.25 h), so today's total is 3.75;
        // yesterday's 10:00–11:00 gives 1.00 once that day is picked.
        save(main, timesheet("Design", at(0, 9, 0), at(0, 10, 30)));
        save(main, timesheet("Review", at(0, 13, 0), at(0, 15, 15)));
        save(main, timesheet("Travel", at(-1, 10, 0), at(-1, 11, 0)));
        ContentValues timer = new ContentValues();
        timer.put("title", "Support call");
        timer.put("start_time", System.currentTimeMillis() - 30 * 60000L);
        // A timer started 30 minutes back shows as "0 hrs 30 mins" and must be listed above the
        // day's timesheets, checked here against Design.
        main.getContentResolver().insert(TimesheetContract.Timer.CONTENT_URI, timer);

        Host.drawer(main, "Timesheets");
        Host.waitUntil(() -> Host.texts(main).contains("3.75"));
        List<String> texts = Host.texts(main);
        assertTrue(texts.indexOf("Support call") < texts.indexOf("Design"));
        // Review can be reached by scrolling today's list, but Travel cannot, because it belongs
        // to yesterday.
        assertTrue(texts.contains("0 hrs 30 mins") && Host.scrollTo(main, "Review") != null && Host.scrollTo(main, "Travel") == null);

        Calendar yesterday = at(-1, 0, 0);
        main.findViewById(R.id.calendar).performClick();
        Host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> Host.texts(main).contains("Travel"));
        // The running timer is still listed on yesterday's page, while today's Design is no longer
        // there.
        Host.waitUntil(() -> Host.texts(main).containsAll(java.util.Arrays.asList("Support call", "1.00")));
        assertFalse(Host.texts(main).contains("Design"));
    }

    @Test
    public void viewATimesheet() {
        MainActivity main = Host.logIn();
        Event planning = timesheet("Planning", at(0, 8, 0), at(0, 9, 0));
        // Planning is saved as an event so that Review can be attached to it, using the id from
        // the server's reply.
        planning.setEventType(Event.TYPE_EVENT);
        int parent = save(main, planning).getEntryID();
        Event review = timesheet("Review", at(0, 9, 0), at(0, 10, 30));
        review.setActivity(2);
        review.setRelation(new Entity(10, "Globex Corporation"));
        review.setEntryID_Parent(parent);
        save(main, review);

        Host.drawer(main, "Timesheets");
        Host.waitUntil(() -> Host.texts(main).contains("Review"));
        Host.tap(main, "Review");
        Host.waitUntil(() -> Host.texts(main).contains("Globex Corporation"));
        String shown = String.join(" ", Host.texts(main));
        // The details must show the parent's name, activity 2 as Meetings, and the end time 10:30.
        assertTrue(shown, shown.contains("Planning") && shown.contains("Meetings") && shown.contains("10:30"));
        Host.tap(main, "Custom Fields");
        Host.waitUntil(() -> Host.texts(main).contains("TICKET"));
    }

    @Test
    public void addAManualTimesheetThenEditAndDeleteIt() {
        MainActivity main = Host.logIn();
        Event planning = timesheet("Planning", at(0, 8, 0), at(0, 9, 0));
        planning.setEventType(Event.TYPE_EVENT);
        save(main, planning);
        Host.drawer(main, "Timesheets");
        shadowOf(main).clickMenuItem(R.id.manual);
        TimesheetAddEditActivity add = Host.follow(main);
        Host.waitUntil(() -> add.findViewById(R.id.title) != null);
        Host.tap(add, "Save");
        // Saving the empty form must be refused with the required-fields message.
        Host.waitUntil(() -> Host.texts(add).contains("Please fill in the required fields"));

        type(add, R.id.title, "Minutes");
        pickTime(add, R.id.time_start, 9, 0);
        // A 9:00 start with a 1:30 duration ends at 10:30 and counts as 1.50 hours in the list.
        pickDuration(add, 1, 30);
        choose(add, R.id.default_activity_spinner, "Meetings");
        add.findViewById(R.id.client_chooser).performClick();
        pick(add, "Globex Corporation");
        add.findViewById(R.id.attached_chooser).performClick();
        pick(add, "Planning");
        add.findViewById(R.id.description).performClick();
        // The description opens the rich-text editor; Robolectric does not pass the editor's
        // result back on its own, so receiveResult hands it to the form.
        RichtextEditorActivity editor = Host.follow(add);
        ((EditText) editor.findViewById(R.id.editor)).setText("Board minutes");
        Host.tap(editor, "Save");
        Host.settle();
        shadowOf(add).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Host.tap(add, "Save");
        back(main, add);

        Host.waitUntil(() -> Host.texts(main).contains("Minutes"));
        Host.waitUntil(() -> Host.texts(main).containsAll(java.util.Arrays.asList("Planning", "1.50")));
        Host.tap(main, "Minutes");
        Host.waitUntil(() -> Host.texts(main).contains("Globex Corporation"));
        assertTrue(String.join(" ", Host.texts(main)).contains("10:30"));

        Host.tap(main, "Edit");
        TimesheetAddEditActivity edit = Host.follow(main);
        Host.waitUntil(() -> Host.texts(edit).contains("Minutes"));
        // Changing the duration to 2:00 moves the end from 10:30 to 11:00, which the details show
        // after returning.
        pickDuration(edit, 2, 0);
        Host.tap(edit, "Save");
        back(main, edit);
        Host.waitUntil(() -> String.join(" ", Host.texts(main)).contains("11:00"));

        Host.tap(main, "Edit");
        TimesheetAddEditActivity delete = Host.follow(main);
        Host.waitUntil(() -> Host.texts(delete).contains("Minutes"));
        shadowOf(delete).clickMenuItem(R.id.delete);
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(main, delete);
        // With its only timesheet deleted, the day's list shows the empty text.
        Host.waitUntil(() -> Host.texts(main).contains("Nothing to show in Timesheets yet."));
    }

    @Test
    public void quickAddAManualTimesheetAndATimer() {
        MainActivity main = Host.logIn();
        quickAdd(main, "Manual entry");
        // The quick-add form is ready once the activity spinner has a selected view.
        Host.waitUntil(() -> ((Spinner) main.findViewById(R.id.activity_spinner)).getSelectedView() != null);
        Host.tap(main, "Save");
        Host.waitUntil(() -> Host.texts(main).contains("Please fill in the required fields"));

        type(main, R.id.title, "Inbox");
        Calendar today = at(0, 0, 0);
        main.findViewById(R.id.date_start).performClick();
        Host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(main, R.id.time_start, 14, 0);
        pickDuration(main, 0, 45);
        choose(main, R.id.activity_spinner, "Development");
        Host.tap(main, "Save");
        // A successful quick save brings the main screen back to the Dashboard.
        Host.waitUntil(() -> Host.texts(main).contains("Dashboard"));

        Host.drawer(main, "Timesheets");
        Host.waitUntil(() -> Host.texts(main).contains("Inbox"));
        // A 14:00 start plus 0:45 gives 0.75 hours.
        Host.waitUntil(() -> Host.texts(main).containsAll(java.util.Arrays.asList("Development", "0.75")));

        // The end of a stopped timer's timesheet is computed from second 1 of its start's minute.
        quickAdd(main, "Start a timer");
        Host.waitUntil(() -> ((Spinner) main.findViewById(R.id.activity_spinner)).getSelectedView() != null);
        type(main, R.id.title, "Standby");
        choose(main, R.id.activity_spinner, "Development");
        Host.tap(main, "Save");
        Host.waitUntil(() -> Host.texts(main).contains("Standby"));
        // The timer just saved is read as the first row of the timer provider.
        android.database.Cursor timer = main.getContentResolver().query(TimesheetContract.Timer.CONTENT_URI, null, null, null, null);
        assertTrue(timer.moveToFirst());
        assertTrue(timer.getString(timer.getColumnIndex("date_start")).endsWith(":01"));
        timer.close();
    }

    /** Opens the drawer's quick-add of timesheets and picks the kind. */
    private static void quickAdd(MainActivity main, String kind) {
        Host.quickAdd(main, "Timesheets");
        // The kinds appear in a popup's ListView; each row whose text equals kind is clicked, and
        // when none matches nothing is clicked.
        ListView kinds = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < kinds.getCount(); i++) {
            if (kind.equals(String.valueOf(kinds.getItemAtPosition(i)))) kinds.performItemClick(kinds.getChildAt(i), i, i);
        }
    }

    /** A timesheet of the logged-in admin, its times sent in UTC as the app sends them. */
    private static Event timesheet(String name, Calendar start, Calendar end) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Formatting in UTC turns local wall times into the times sent to the server; in a UTC+2
        // zone, 09:00 local becomes "07:00:00".
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Event e = new Event();
        e.setName(name);
        e.setEventType(Event.TYPE_JOURNAL);
        e.setOwner(new Employee(1));
        e.setActivity(1);
        e.setHasTimeComponent(true);
        e.setDateStart(utc.format(start.getTime()));
        e.setDateEnd(utc.format(end.getTime()));
        return e;
    }

    /** Saves through one of the app's requests on the main screen's SpiceManager and waits for the reply. */
    private static Event save(MainActivity main, Event e) {
        final AtomicReference<Event> result = new AtomicReference<>();
        SpiceRequest<Event> request = new SetEventRequest(e);
        main.spiceManager.execute(request, new RequestListener<Event>() {
            @Override
            public void onRequestFailure(SpiceException failure) {
                // A failed request fails the test at once through AssertionError, instead of
                // leaving the wait below with no result.
                throw new AssertionError(failure);
            }

            @Override
            public void onRequestSuccess(Event saved) {
                result.set(saved);
            }
        });
        // Returns the server's copy of the event, which carries the entry id it assigned;
        // viewATimesheet uses that id as a parent.
        Host.waitUntil(() -> result.get() != null);
        return result.get();
    }

    /** Types into a field as a finger would: it takes the focus first, so it loses it later. */
    static void type(Activity activity, int id, String value) {
        View field = activity.findViewById(id);
        // The view must be an EditText, or the cast below fails.
        field.requestFocus();
        ((EditText) field).setText(value);
    }

    private static void pickDuration(Activity activity, int hours, int minutes) {
        activity.findViewById(R.id.duration_chooser).performClick();
        // Settling lets the dialog show, so that getLatestDialog returns it.
        Host.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.hours)).setValue(hours);
        ((NumberPicker) dialog.findViewById(R.id.minutes)).setValue(minutes);
        // Confirming hands the picked hours and minutes to the form, and settling lets the form
        // take them in before the next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Picks the spinner's item showing the label, once it has it, as a tap in its drop-down would. */
    static void choose(Activity activity, int id, String label) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // The spinner's items may arrive after the screen opens, so this waits until position
        // finds the label.
        Host.waitUntil(() -> position(spinner, label) >= 0);
        spinner.setSelection(position(spinner, label));
        Host.settle();
    }

    /**
     * Returns the index of the first item whose text equals label, or −1 when no item does.
     */
    private static int position(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) return i;
        }
        return -1;
    }

    /** In the picker the form opened, taps the record (its row starts with the name) and saves; the choice goes back to the form. */
    private static void pick(Activity form, String record) {
        Activity picker = Host.follow(form);
        AtomicReference<String> row = new AtomicReference<>();
        Host.waitUntil(() -> {
            for (String text : Host.texts(picker)) {
                // Later matches overwrite earlier ones, so the last row starting with the name is
                // the one tapped.
                if (text.startsWith(record)) row.set(text);
            }
            return row.get() != null;
        });
        Host.tap(picker, row.get());
        Host.tap(picker, "Save");
        // The result is forwarded only once the picker is finishing, after its result code and
        // intent have been set.
        Host.waitUntil(picker::isFinishing);
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Host.settle();
    }

    /** The screen finished: its result goes back to the main screen, which comes to the front again. */
    static void back(MainActivity main, Activity done) {
        Host.waitUntil(done::isFinishing);
        // Robolectric does not deliver the finished screen's result by itself, so it is handed to
        // the main screen here.
        shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Instrumentation system = new Instrumentation();
        // These calls follow Android's order for an activity brought back to the front (pause,
        // stop, restart, start, resume), so the main screen's start and resume code runs again.
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        Host.settle();
    }
}
