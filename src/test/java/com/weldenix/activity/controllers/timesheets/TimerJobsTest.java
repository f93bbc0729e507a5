/*
 * Drives one timer from start to finish through the running app. It is created from the Timesheets
 * menu, and its start time is moved back in the content provider. It is paused and resumed from
 * both the list and its notification, then stopped into a timesheet form that carries the measured
 * time. The helpers read the timer row straight from the provider and pick out the timer's own
 * notification, so each check looks at stored state or at the notification shade. Every step
 * relies on the state the step before it left.
 */
package com.weldenix.activity.controllers.timesheets;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import com.weldenix.activity.Host;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.db.TimesheetContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.weldenix.activity.controllers.timesheets.TimesheetJobsTest.back;
import static com.weldenix.activity.controllers.timesheets.TimesheetJobsTest.choose;
import static com.weldenix.activity.controllers.timesheets.TimesheetJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A timer, started from the list, paused and resumed from the list and the notification, and
 * stopped from both into a timesheet with the measured time. Alone in its class: the app's one TimerService lives as long as the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerJobsTest {

    @Test
    public void startPauseResumeAndStopATimerFromTheListAndItsNotification() throws Exception {
        MainActivity main = Host.logIn();
        Host.drawer(main, "Timesheets");
        // The auto menu item opens the add form for a timer; once it is saved and the pending
        // service start is delivered, its notification shows the title as text.
        shadowOf(main).clickMenuItem(R.id.auto);
        TimesheetAddEditActivity start = Host.follow(main);
        Host.waitUntil(() -> start.findViewById(R.id.title) != null);
        type(start, R.id.title, "Coding");
        choose(start, R.id.default_activity_spinner, "Meetings");
        Host.tap(start, "Save");
        back(main, start);
        Host.waitUntil(() -> Host.texts(main).contains("Coding"));
        Host.deliverServiceStarts();
        assertEquals("Coding", notification().extras.getString(Notification.EXTRA_TEXT));

        // Ninety minutes go by; the timer lives in the app's content provider, so the list and
        // the service read it anew when they start again.
        ContentValues earlier = new ContentValues();
        // 90 × 60000 = 5,400,000 ms, which the list shows as "1 hrs 30 mins" and the stopped
        // timer's form as "1hrs 30mins".
        earlier.put("start_time", System.currentTimeMillis() - 90 * 60000L);
        main.getContentResolver().update(TimesheetContract.Timer.CONTENT_URI, earlier, null, null);
        // Leaving Timesheets and coming back makes the list load the timer from the provider
        // again; delivering service starts lets the service read it again too.
        Host.drawer(main, "Events");
        Host.drawer(main, "Timesheets");
        Host.deliverServiceStarts();
        Host.waitUntil(() -> Host.texts(main).contains("1 hrs 30 mins"));

        // action1 pauses the running timer, and the check reads the stored state rather than the
        // button.
        main.findViewById(R.id.action1).performClick();
        Host.settle();
        assertEquals(Timer.STATE_PAUSED, storedState());
        // Stopping the paused timer and cancelling the save leaves it paused.
        main.findViewById(R.id.action2).performClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.settle();
        assertEquals(Timer.STATE_PAUSED, storedState());
        assertEquals("Play", notification().actions[0].title.toString());
        Host.drawer(main, "Events");
        Host.drawer(main, "Timesheets");
        assertEquals(Timer.STATE_PAUSED, storedState());

        // Sending the notification's PendingIntent only queues a service start, so the start must
        // be delivered before the resumed state can be seen.
        notification().actions[0].actionIntent.send();
        Host.deliverServiceStarts();
        Host.settle();
        assertEquals(Timer.STATE_RUNNING, storedState());
        assertEquals("Pause", notification().actions[0].title.toString());

        main.findViewById(R.id.action2).performClick();
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        TimesheetAddEditActivity fromList = Host.follow(main);
        Host.waitUntil(() -> Host.texts(fromList).contains("1hrs 30mins"));

        notification().actions[1].actionIntent.send();
        Host.deliverServiceStarts();
        // The service starts the form through the application, so its intent is taken from the
        // application's shadow and the activity is launched from it.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TimesheetAddEditActivity log = Host.launch(TimesheetAddEditActivity.class, stopped);
        Host.waitUntil(() -> Host.texts(log).contains("Coding"));
        assertTrue(Host.texts(log).contains("1hrs 30mins"));
        Host.tap(log, "Save");
        Host.waitUntil(log::isFinishing);
        // Saving the form opened by the notification leaves no timer row in the provider.
        Cursor left = storedTimers();
        assertEquals(0, left.getCount());
        left.close();

        Host.drawer(main, "Events");
        Host.drawer(main, "Timesheets");
        // Back on the list, the saved timesheet shows 1.50 hours (90 / 60) with its title and the
        // Meetings activity chosen when the timer was created.
        Host.waitUntil(() -> Host.texts(main).contains("1.50"));
        Host.waitUntil(() -> Host.texts(main).containsAll(java.util.Arrays.asList("Coding", "Meetings")));
    }

    private static Cursor storedTimers() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(TimesheetContract.Timer.CONTENT_URI, null, null, null, null);
    }

    /**
     * Reads the state of the first timer row; the test keeps a single timer, so that row is the
     * timer.
     */
    private static int storedState() {
        Cursor timers = storedTimers();
        timers.moveToFirst();
        int state = timers.getInt(timers.getColumnIndex("state"));
        timers.close();
        return state;
    }

    /** The timer's notification, as the phone's notification shade shows it (RoboSpice posts one of its own). */
    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> timers = new ArrayList<>();
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if ("group_key_timers".equals(posted.getGroup())) timers.add(posted);
        }
        // Exactly one notification must be in the timers group, and filtering by group leaves out
        // the one RoboSpice posts.
        assertEquals(1, timers.size());
        return timers.get(0);
    }

}
