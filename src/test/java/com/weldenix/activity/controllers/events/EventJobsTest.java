/*
 * Runs end-to-end checks of the events screens in Robolectric against a server restarted before
 * each test; each test logs in itself. Tests seed events and discussions through the app's own
 * network requests (send/save over the main screen's SpiceManager), then drive the UI through Host
 * taps, drawer and typing plus the dialog helpers below. at() builds local times relative to today
 * and event() turns them into the UTC strings the requests carry, so seeded events land on the
 * days the list shows. Screens that the main screen opens must end with back(), which hands their
 * result over and replays the main screen's return to the front.
 */
package com.weldenix.activity.controllers.events;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.events.edit.EventAddEditActivity;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.SetEventRequest;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The events of a day, an event's view, and adding, editing and deleting events. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    /**
     * Runs before every test, so each test starts on a restarted server and sees only the events
     * it saves itself.
     */
    @Before
    public void freshServer() {
        Host.restartServer();
    }

    @Test
    public void theEventsOfADayMovingBetweenDaysAndFilteringByCalendarAndKeyword() {
        MainActivity main = Host.logIn();
        // Seeds today's list: Standup and Review are today, with Review on calendar 2, and
        // Conference runs from 9:00 yesterday to 17:00 tomorrow, so it belongs to all three days.
        save(main, event("Standup", 1, at(0, 9, 0), at(0, 9, 15)));
        save(main, event("Review", 2, at(0, 14, 0), at(0, 15, 0)));
        save(main, event("Conference", 1, at(-1, 9, 0), at(1, 17, 0)));
        // Offsite is tomorrow with no time part: its start and end are replaced by a local
        // midnight date, overriding the UTC strings event() set, so the app treats it as all day.
        Event offsite = event("Offsite", 1, at(1, 0, 0), at(1, 0, 0));
        offsite.setHasTimeComponent(false);
        offsite.setDateStart(new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US).format(at(1, 0, 0).getTime()));
        offsite.setDateEnd(offsite.getDateStart());
        save(main, offsite);

        Host.drawer(main, "Events");
        Host.waitUntil(() -> Host.texts(main).contains("Standup"));
        // Today shows the two same-day events and the multi-day Conference but not tomorrow's
        // Offsite.
        assertTrue(shows(main, "Review") && shows(main, "Conference") && !shows(main, "Offsite"));
        // The server is asked for the day before to the day after; the list keeps the day itself.
        CalendarViewRequestHolder period = ((EventsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).createCalendarViewRequestHolder();
        // The expected bounds are formatted in the default time zone with a literal 00:00:01 time;
        // for a run on the 10th of a month, From is the 9th and To is the 11th, each at 00:00:01.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd 00:00:01", Locale.US);
        assertEquals(local.format(at(-1, 0, 0).getTime()), period.getPeriodFromUtc());
        assertEquals(local.format(at(1, 0, 0).getTime()), period.getPeriodToUtc());

        // The right arrow moves the list to tomorrow, where Offsite appears labelled All Day,
        // Conference still spans the day and Standup is gone.
        main.findViewById(R.id.right_arrow).performClick();
        Host.waitUntil(() -> Host.texts(main).contains("Offsite"));
        assertTrue(shows(main, "All Day") && shows(main, "Conference") && !shows(main, "Standup"));
        // The date header is kept so that after opening Offsite and pressing back, the list can be
        // checked to still be on tomorrow rather than today.
        String tomorrow = text(main, R.id.date_text);
        Host.tap(main, "Offsite");
        // The event's own screen has no date header, so its absence shows the detail view replaced
        // the list.
        Host.waitUntil(() -> main.findViewById(R.id.date_text) == null);
        main.onBackPressed();
        Host.waitUntil(() -> shows(main, "Offsite"));
        assertEquals("Back shows the day that the list shows", tomorrow, text(main, R.id.date_text));

        // The calendar button opens a date picker; setting today's year, month and day and
        // pressing OK brings the list back to today.
        Calendar today = at(0, 0, 0);
        main.findViewById(R.id.calendar).performClick();
        Host.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> Host.texts(main).contains("Standup") && !Host.texts(main).contains("Offsite"));

        // The COMPANY calendar drops Review (calendar 2) and the keyword drops Conference, so
        // Standup alone remains; waiting on Conference's disappearance confirms the filter
        // applied.
        Host.tap(main, "Filter");
        Host.settle();
        Host.tap(main, "COMPANY");
        Host.type(main, "Search", "stand");
        Host.tap(main, "Apply");
        Host.waitUntil(() -> !shows(main, "Conference"));
        assertTrue(shows(main, "Standup") && !shows(main, "Review"));
    }

    @Test
    public void viewAnEventWithItsDetailsCustomFieldsActivityStreamAndDiscussions() {
        MainActivity main = Host.logIn();
        // Planning gets an attendee (employee 2, shown as Bob Builder), a location and a daily
        // recurrence, each checked later on its view; its entry id links the two records below.
        Event planning = event("Planning", 1, at(0, 8, 0), at(0, 9, 0));
        ArrayList<Entity> members = new ArrayList<>();
        members.add(new Employee(2));
        planning.setAttendees(members);
        planning.setLocation("Room 2");
        planning.setIntervalType(Event.INTERVAL_TYPE_DAILY);
        planning.setFrequencyInterval(1);
        int id = save(main, planning).getEntryID();
        // A journal entry yesterday with Planning as parent is what the Activity Stream tab lists.
        Event prep = event("Prep work", 0, at(-1, 10, 0), at(-1, 11, 0));
        prep.setEventType(Event.TYPE_JOURNAL);
        prep.setEntryID_Parent(id);
        save(main, prep);
        // The discussion is tied to Planning through setEntryID, so it appears in the event's
        // Discussions tab.
        Discussion2 question = new Discussion2();
        question.setName("Who brings the slides?");
        question.setFlags(2);
        question.setEntryID(id);
        send(main, new SetNotationRequest(question));

        Host.drawer(main, "Events");
        Host.waitUntil(() -> Host.texts(main).contains("Planning"));
        Host.tap(main, "Planning");
        Host.waitUntil(() -> Host.texts(main).contains("Room 2"));
        Host.waitUntil(() -> Host.texts(main).containsAll(java.util.Arrays.asList("Bob Builder", "Daily")));
        // Calendar 1 is shown by name as Company.
        assertEquals("Company", text(main, R.id.calendar_name));
        Host.tap(main, "Custom Fields");
        Host.waitUntil(() -> Host.texts(main).contains("DRESS CODE"));
        Host.tap(main, "Activity Stream");
        Host.waitUntil(() -> Host.texts(main).contains("Prep work"));
        Host.tap(main, "Discussions");
        Host.waitUntil(() -> Host.texts(main).contains("Who brings the slides?"));
    }

    @Test
    public void addAnAllDayRecurringEventThenEditAndDeleteIt() {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Events");
        Host.tap(main, "Add");
        EventAddEditActivity add = Host.follow(main);
        Host.settle();
        Host.tap(add, "Save");
        // Saving with no title shows the error and keeps the screen open.
        Host.waitUntil(() -> Host.texts(add).contains("Title is required"));
        assertFalse(add.isFinishing());

        type(add, R.id.title, "Board meeting");
        add.findViewById(R.id.description).performClick();
        RichtextEditorActivity editor = Host.follow(add);
        ((EditText) editor.findViewById(R.id.editor)).setText("Quarterly numbers");
        Host.tap(editor, "Save");
        Host.settle();
        // The editor's result goes straight to the add screen, without the lifecycle replay that
        // back() performs for the main screen.
        shadowOf(add).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Host.tap(add, "Details");
        Host.settle();
        Calendar today = at(0, 0, 0);
        // Only the end date is picked, here today, and no times are set; the list later shows the
        // event as All Day.
        pickDate(add, R.id.date_to, today);
        choose(add, R.id.recurrence_picker, "Weekly");
        String weekday = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        // A day ticked in a weekly choice that is then cancelled is not kept.
        add.findViewById(R.id.weekly_choices).performClick();
        Host.settle();
        ListView days = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); % 7 keeps the row index in 0..6,
        // so Tuesday (3) gives row 3 and Saturday (7) wraps to row 0.
        int nextDay = today.get(Calendar.DAY_OF_WEEK) % 7;
        days.performItemClick(days.getChildAt(nextDay), nextDay, nextDay);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        add.findViewById(R.id.weekly_choices).performClick();
        Host.settle();
        // The dialog is reopened and only today's weekday is ticked; the edit screen later shows
        // exactly that weekday, so the cancelled tick was dropped.
        check(weekday);
        // Repeats every 2 weeks and stops after 3 occurrences; the edit screen later checks the
        // count 3.
        choose(add, R.id.recurrence_interval_value, "2");
        choose(add, R.id.recurrence_repeat_type, "After N occurrences");
        type(add, R.id.recurrence_repeat_value, "3");
        Host.tap(add, "Custom Fields");
        Host.settle();
        ViewGroup fields = (ViewGroup) add.findViewById(R.id.gridlayout);
        // Only EditText children of the custom-fields grid get a value; other children are
        // skipped.
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i) instanceof EditText) type(fields.getChildAt(i), "Smart");
        }
        Host.tap(add, "Tags");
        Host.settle();
        Host.tap(add, "Manage tags");
        Host.settle();
        check("Follow-up");
        Host.tap(add, "Save");
        // The add screen finishes on save; back() returns its result and brings the list to the
        // front, where the new event should appear.
        back(main, add);

        Host.waitUntil(() -> Host.texts(main).contains("Board meeting"));
        Host.waitUntil(() -> Host.texts(main).containsAll(java.util.Arrays.asList("All Day", "Quarterly numbers")));
        Host.tap(main, "Board meeting");
        Host.waitUntil(() -> Host.texts(main).contains("Weekly"));
        assertTrue(Host.texts(main).contains("Follow-up"));
        Host.tap(main, "Custom Fields");
        Host.waitUntil(() -> Host.texts(main).contains("Smart"));

        Host.tap(main, "Edit");
        EventAddEditActivity edit = Host.follow(main);
        Host.waitUntil(() -> Host.texts(edit).contains("Board meeting"));
        Host.tap(edit, "Details");
        Host.settle();
        assertEquals(weekday, text(edit, R.id.weekly_choices));
        assertEquals("3", text(edit, R.id.recurrence_repeat_value));
        // Turning All day off and picking times from 10:00 to 11:30 is why the list no longer
        // shows All Day after saving.
        Host.tap(edit, "All day");
        pickTime(edit, R.id.time_from, 10, 0);
        pickTime(edit, R.id.time_to, 11, 30);
        Host.tap(edit, "Description");
        Host.settle();
        type(edit, R.id.title, "Board meeting moved");
        Host.tap(edit, "Save");
        back(main, edit);
        Host.waitUntil(() -> Host.texts(main).contains("Board meeting moved"));
        assertFalse(Host.texts(main).contains("All Day"));

        Host.tap(main, "Edit");
        EventAddEditActivity delete = Host.follow(main);
        Host.waitUntil(() -> Host.texts(delete).contains("Board meeting moved"));
        // Delete asks for confirmation; its positive button removes the event, and the empty-list
        // message shows nothing else was left.
        shadowOf(delete).clickMenuItem(R.id.delete);
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(main, delete);
        Host.waitUntil(() -> Host.texts(main).contains("Nothing to show in Events yet."));
    }

    @Test
    public void quickAddAnEvent() {
        MainActivity main = Host.logIn();
        // Quick add fills the form in the main screen itself, so Save returns it to the Dashboard
        // instead of finishing another screen.
        Host.quickAdd(main, "Events");
        Host.tap(main, "Save");
        Host.waitUntil(() -> Host.texts(main).contains("Title is required"));

        type(main, R.id.title, "Lunch");
        Calendar today = at(0, 0, 0);
        pickDate(main, R.id.date_start, today);
        pickTime(main, R.id.time_start, 12, 0);
        pickDate(main, R.id.date_end, today);
        pickTime(main, R.id.time_end, 13, 0);
        choose(main, R.id.calendar_spinner, "Company");
        Host.tap(main, "Manage tags");
        Host.settle();
        check("Meeting");
        main.findViewById(R.id.description).performClick();
        RichtextEditorActivity editor = Host.follow(main);
        ((EditText) editor.findViewById(R.id.editor)).setText("Team lunch");
        Host.tap(editor, "Save");
        Host.settle();
        // As in the add screen, the editor's result is delivered to the main screen directly.
        shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        type(main, R.id.location, "Cafe");
        Host.tap(main, "Save");
        Host.waitUntil(() -> Host.texts(main).contains("Dashboard"));

        Host.drawer(main, "Events");
        Host.waitUntil(() -> Host.texts(main).contains("Lunch"));
        assertFalse(Host.texts(main).contains("All Day"));
        Host.tap(main, "Lunch");
        Host.waitUntil(() -> Host.texts(main).contains("Cafe"));
        Host.waitUntil(() -> Host.texts(main).containsAll(java.util.Arrays.asList("Team lunch", "Meeting")));
        assertEquals("Company", text(main, R.id.calendar_name));
    }

    /** Today plus the days, at the local time given. */
    public static Calendar at(int days, int hour, int minute) {
        // The day offset is added before hour and minute are set, so Calendar rolls across month
        // and year ends; zeroing seconds and milliseconds makes the time exactly hour:minute, and
        // at(1, 0, 0) is tomorrow at local midnight.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** An event of the logged-in admin, its times sent in UTC as the app sends them. */
    private static Event event(String name, int calendar, Calendar start, Calendar end) {
        // Formatting in UTC turns a local time into the string the server expects; the calendar id
        // is kept as given, and the tests use 1 for Company.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Event e = new Event();
        e.setName(name);
        e.setEventType(Event.TYPE_EVENT);
        e.setOwner(new Employee(1));
        e.setCalendarID(calendar);
        e.setHasTimeComponent(true);
        e.setDateStart(utc.format(start.getTime()));
        e.setDateEnd(utc.format(end.getTime()));
        return e;
    }

    private static Event save(MainActivity main, Event e) {
        // Returns the event the server sends back, which carries the entry id other records refer
        // to.
        return send(main, new SetEventRequest(e));
    }

    /** Runs one of the app's requests through the main screen's SpiceManager and waits for its result. */
    private static <T> T send(MainActivity main, SpiceRequest<T> request) {
        // The listener stores its result in an AtomicReference, and waitUntil polls it until it is
        // set; a failed request throws an AssertionError from inside the listener.
        final AtomicReference<T> result = new AtomicReference<>();
        main.spiceManager.execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                throw new AssertionError(e);
            }

            @Override
            public void onRequestSuccess(T t) {
                result.set(t);
            }
        });
        Host.waitUntil(() -> result.get() != null);
        return result.get();
    }

    /** Types into a field as a finger would: it takes the focus first, so it loses it later. */
    private static void type(Activity activity, int id, String value) {
        type(activity.findViewById(id), value);
    }

    private static void type(View field, String value) {
        // The cast requires an EditText; callers pass field ids or grid children already checked
        // to be EditText.
        field.requestFocus();
        ((EditText) field).setText(value);
    }

    private static boolean shows(Activity activity, String text) {
        // True when Host.scrollTo finds a view for the text.
        return Host.scrollTo(activity, text) != null;
    }

    private static String text(Activity activity, int id) {
        // Reads the current text of a TextView by id, such as a date header or a spinner-like
        // label.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickDate(Activity activity, int id, Calendar day) {
        // Settling after the click lets the date picker appear before it is taken as the latest
        // dialog, and again after OK so the form handles the picked date.
        activity.findViewById(id).performClick();
        Host.settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    public static void pickTime(Activity activity, int id, int hour, int minute) {
        // Same steps as pickDate for a time picker: open, set hour and minute, press OK, settle.
        activity.findViewById(id).performClick();
        Host.settle();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Picks the spinner's item showing the label, as a tap in its drop-down would. */
    private static void choose(Activity activity, int id, String label) {
        Spinner spinner = (Spinner) activity.findViewById(id);
        // Labels are compared to String.valueOf of each item; the first match is selected, and a
        // missing label fails the test instead of leaving the spinner unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the spinner");
    }

    /** Checks the items in the multiple-choice dialog shown last, then taps OK. */
    private static void check(String... items) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (String item : items) {
            // Every row whose label equals an item is clicked, so each listed item is ticked
            // before OK confirms the choice.
            for (int i = 0; i < list.getCount(); i++) {
                if (item.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** The screen finished: its result goes back to the main screen, which comes to the front again. */
    private static void back(MainActivity main, Activity done) {
        // The result is delivered first, then a fresh Instrumentation replays pause, stop,
        // restart, start and resume on the main screen so it reloads as on returning to the front;
        // the final settle lets that reload finish.
        Host.waitUntil(done::isFinishing);
        shadowOf(main).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        Host.settle();
    }
}
