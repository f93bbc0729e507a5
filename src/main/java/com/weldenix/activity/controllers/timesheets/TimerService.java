/*
 * Mirrors the timer rows stored through the timesheet content provider as status-bar
 * notifications, refreshed every 30 seconds by a Handler that reposts its own message. Each start
 * command cancels the existing notifications, reloads every timer row, rebuilds the notifications
 * and then handles a play/pause or stop action sent by the notification buttons. One timer gets
 * its own notification with play/pause and stop buttons; several timers share one inbox-style
 * summary. Play/pause and stop act only when exactly one timer is loaded: play/pause writes the
 * new state back to the database, and stop puts the elapsed time on the timesheet and can open the
 * edit screen. Local broadcasts tell in-process components about changes, and bound clients reach
 * the instance through LocalBinder.
 */
package com.weldenix.activity.controllers.timesheets;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.MainActivity;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.db.TimesheetContract;
import com.weldenix.activity.models.Duration;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.util.TimerUtils;

import java.util.ArrayList;
import java.util.List;

public class TimerService extends Service {

    /**
     * Group key shared by the single and the summary notifications so the system groups them
     * together.
     */
    private static final String GROUP_KEY_TIMERS = "group_key_timers";
    /**
     * Refresh interval in milliseconds: 30 × 1000 = 30000, so displayed durations advance at most
     * every half minute.
     */
    private final long mFrequency;
    /**
     * Message code for refresh ticks; removeMessages with this code is what ends the refresh loop.
     */
    private final int TICK_WHAT;
    private LocalBinder mBinder;
    private NotificationManager mNotificationManager;
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = TimerService.class.getSimpleName();

    /**
     * Replaced as a whole on each start command, holding timers in cursor order; it is null only
     * before onCreate runs.
     */
    private List<Timer> mTimers;
    private Handler mHandler;

    public TimerService(){
        mFrequency = 30L * 1000L; //update every 30 seconds
        TICK_WHAT = 2;
        mBinder = new LocalBinder();
        // On each tick it refreshes the notifications and queues the next tick, so once
        // showNotifications posts the first message the loop runs until hideNotification or
        // onDestroy removes TICK_WHAT messages.
        mHandler = new Handler() {
            public void handleMessage(Message m) {
                updateNotifications();
                sendMessageDelayed(Message.obtain(this, TICK_WHAT), mFrequency);
            }
        };
    }

    private void updateNotifications() {
        // With a single timer only a running one is refreshed, so a paused timer's notification
        // stays as last drawn.
        if(mTimers != null && mTimers.size() > 0) {
            if (mTimers.size() == 1) {
                Timer t = getSingleTimer();
                if (t != null && t.isRunning()) {
                    updateSingleNotification();
                }
            } else {
                updateMultipleNotifications();
            }
        }
    }

    /**
     * Returns null unless exactly one timer is loaded; every single-timer action uses this null as
     * its guard.
     */
    private Timer getSingleTimer() {
        if(mTimers.size() != 1) { return null; }
        return mTimers.get(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mTimers = new ArrayList<>();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Reads all rows from the timer URI and turns each into a Timer paired with an Event
     * describing the timesheet to log when the timer stops.
     */
    private List<Timer> loadTimersFromDb() {
        List<Timer> timers = new ArrayList<>();
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(TimesheetContract.Timer.CONTENT_URI, null, null, null, null);
        // With no rows the cursor is closed and an empty list returned, so callers never get null.
        if(c.getCount() <= 0) {
            c.close();
            return timers;
        }

        //column definitions
        int idIndex = c.getColumnIndex("_id");
        // Column indexes are looked up once before the loop; getColumnIndex returns -1 for a
        // column the cursor lacks.
        int timesheetTitleIndex = c.getColumnIndex("title");
        int timerStartTimeIndex = c.getColumnIndex("start_time");
        int timerPausedTimeIndex = c.getColumnIndex("pause_time");
        int timerPausedLengthIndex = c.getColumnIndex("pause_length");
        int timerStateIndex = c.getColumnIndex("state");

        int timesheetDateIndex = c.getColumnIndex("date_start");
        int timesheetActivityIndex = c.getColumnIndex("activity_id");
        int timesheetOwnerIdIndex = c.getColumnIndex("owner_id");
        int timesheetOwnerNameIndex = c.getColumnIndex("owner_name");
        int timesheetCalIndex = c.getColumnIndex("calendar_id");
        int timesheetAttachedToIdIndex = c.getColumnIndex("attached_to_id");
        int timesheetAttachedToNameIndex = c.getColumnIndex("attached_to_name");
        int timesheetAttachedToFlagsIndex = c.getColumnIndex("attached_to_flags");
        int timesheetClientIdIndex = c.getColumnIndex("client_id");
        int timesheetClientNameIndex = c.getColumnIndex("client_name");

        // One Timer per row; the row's own columns supply both the timer state and the timesheet
        // details.
        while(c.moveToNext()){
            int id = c.getInt(idIndex);
            String title = c.getString(timesheetTitleIndex);
            long startTime = c.getLong(timerStartTimeIndex);
            long pausedTime = c.getLong(timerPausedTimeIndex);
            long pausedLength = c.getLong(timerPausedLengthIndex);
            int state  = c.getInt(timerStateIndex);

            String dateStart = c.getString(timesheetDateIndex);
            int activity = c.getInt(timesheetActivityIndex);
            int ownerId = c.getInt(timesheetOwnerIdIndex);
            String ownerName = c.getString(timesheetOwnerNameIndex);
            int calId = c.getInt(timesheetCalIndex);
            int attachedId = c.getInt(timesheetAttachedToIdIndex);
            String attachedName = c.getString(timesheetAttachedToNameIndex);
            int attachedFlags = c.getInt(timesheetAttachedToFlagsIndex);
            int clientId = c.getInt(timesheetClientIdIndex);
            String clientName = c.getString(timesheetClientNameIndex);

            Event td = new Event();
            td.setName(title);
            td.setDateStart(dateStart);
            td.setActivity(activity);
            td.setOwner(new Entity(ownerId, ownerName));
            td.setCalendarID(calId);
            EntrySearchResponse esr = new EntrySearchResponse(attachedId, attachedName);
            esr.setFlags(attachedFlags);
            td.setParentEntry(esr);
            td.setRelation(new Entity(clientId, clientName));
            // Every timer's event gets event type 1 and the Journal flag, regardless of what the
            // row holds.
            td.setEventType(1);
            td.setFlag(EEntryFlags.Journal.getType());

            // The constructor takes the pause length before the pause time, the reverse of the
            // read order above.
            Timer timer = new Timer(id, startTime, pausedLength, pausedTime, state, td);
            timers.add(timer);
        }
        c.close();

        return timers;
    }

    @Override
    public void onDestroy() {
        // Removing pending ticks stops the handler from refreshing notifications after the service
        // is gone.
        mHandler.removeMessages(TICK_WHAT);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends the play/pause action back to this service; with request code 0 and
     * FLAG_UPDATE_CURRENT the same PendingIntent is reused and its extras replaced, so the latest
     * timer-id is what gets delivered.
     */
    public PendingIntent getPlayOrPauseIntent(int id) {
        Intent intent = new Intent(this, TimerService.class);
        intent.setAction("com.weldenix.activity.intent.action.TIMER_PLAY_PAUSE");
        intent.putExtra("timer-id", id);

        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Carries only the stop action; onStartCommand then stops whichever single timer is loaded.
     */
    public PendingIntent getStopIntent(int timerId) {
        Intent intent = new Intent(this, TimerService.class);
        intent.setAction("com.weldenix.activity.intent.action.TIMER_STOP");
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens MainActivity at navigation position 3, clearing activities above it if it is already
     * in the stack.
     */
    public PendingIntent getTimesheetListIntent() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("key-navigation-position", 3);

        return PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void createNotification() {
        showNotifications();
    }

    /**
     * The title is the formatted elapsed time and the text is the timesheet title; a paused timer
     * shows a Play button, a running one a Pause button. Using the timer id as notification id
     * makes each refresh replace the same notification.
     */
    public void updateSingleNotification() {
        Timer timer = getSingleTimer();
        if(timer != null) {
            boolean isPaused = !timer.isRunning();

            int icon = isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
            CharSequence text = isPaused ? "Play" : "Pause";
            PendingIntent pIntent = getPlayOrPauseIntent(timer.getId());
            PendingIntent stopIntent = getStopIntent(timer.getId());

            Notification n = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(TimerUtils.getDisplayDuration2(timer.getElapsedTime()))
                    .setContentText(timer.getTitle())
                    .setSmallIcon(R.drawable.ic_menu_timesheets)
                    .setContentIntent(getTimesheetListIntent())
                    .addAction(icon, text, pIntent)
                    .addAction(R.drawable.ic_action_stop, "Stop", stopIntent)
                    .setGroup(GROUP_KEY_TIMERS)
                    .build();

            mNotificationManager.notify(timer.getId(), n);
        }
    }

    /**
     * Draws the notifications for the current timers, then posts the first delayed tick that
     * starts the refresh loop; nothing is posted when no timers are loaded.
     */
    public void showNotifications() {
        if (mTimers != null && mTimers.size() > 0) {
            if (mTimers.size() == 1) {
                updateSingleNotification();
            } else {
                updateMultipleNotifications();
            }

            mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), mFrequency);
        }
    }

    /**
     * One inbox line per timer in the form "title - duration"; the summary's notification id is
     * the timer count, so with 3 timers it is id 3.
     */
    private void updateMultipleNotifications() {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (Timer t : mTimers) {
            inboxStyle.addLine(t.getTitle() + " - " + TimerUtils.getDisplayDuration2(t.getElapsedTime()));
        }

        Notification summaryNotification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(mTimers.size() + " ongoing timers")
                .setSmallIcon(R.drawable.ic_menu_timesheets)
                .setStyle(inboxStyle)
                .setGroup(GROUP_KEY_TIMERS)
                .setGroupSummary(true)
                .setContentIntent(getTimesheetListIntent())
                .build();

        mNotificationManager.notify(mTimers.size(), summaryNotification);
    }

    /**
     * Cancels every notification this app posted and stops the refresh loop.
     */
    public void hideNotification() {
        mNotificationManager.cancelAll();
        mHandler.removeMessages(TICK_WHAT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // Existing notifications are cleared before reloading so ones for timers no longer in the
        // database do not linger.
        mNotificationManager.cancelAll();

        mTimers = loadTimersFromDb();
        if (mTimers.size() > 0) {
            createNotification();
        }

        // The intent is null when the system restarts this sticky service, in which case only the
        // reload above happens.
        if(intent != null) {
            String action = intent.getAction();
            intent.getIntExtra("timer-id", -1);
            if (!TextUtils.isEmpty(action)) {
                // Both actions come from the notification buttons, so they pass true to broadcast
                // the change to the app.
                if(action.equals("com.weldenix.activity.intent.action.TIMER_PLAY_PAUSE")) {
                    playOrPause(true);
                } else if(action.equals("com.weldenix.activity.intent.action.TIMER_STOP")) {
                    stop(true, true);
                }
            }
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Toggles the single timer between running and paused, redraws its notification, persists the
     * new state and, if asked, sends a local broadcast that only in-process receivers get.
     */
    public void playOrPause(boolean notify) {
        Timer t = getSingleTimer();
        if(t != null) {
            if (t.isRunning()) {
                t.pause();
                updateSingleNotification();
            } else {
                t.resume();
            }

            updateSingleNotification();
            saveTimerToDb();

            if (notify) {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.weldenix.activity.intent.action.TIMER_PLAY_PAUSE"));
            }
        }
    }

    /**
     * Pauses the single timer, redraws its notification, cancels pending refresh ticks and copies
     * the elapsed time onto the timesheet as hours and minutes.
     */
    public void stop(boolean logActivity, boolean notify) {
        Timer timer = getSingleTimer();
        if(timer != null) {
            timer.pause();
            updateSingleNotification();
            mHandler.removeMessages(2);

            // Index 0 is used as hours and index 1 as minutes, so a result of [1, 30] becomes a
            // duration of 1 h 30 min.
            int[] timerLength = TimerUtils.getDuration(timer.getElapsedTime());
            Duration duration = new Duration();
            duration.setMinutes(timerLength[1]);
            duration.setHours(timerLength[0]);

            Event timesheet = timer.getTimesheet();
            timesheet.setDuration(duration);



            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application
            // context; the timer id goes along with the timesheet.
            if (logActivity) {
                Intent intent = new Intent(getApplicationContext(), TimesheetAddEditActivity.class);
                intent.putExtra(Constants.PREFERENCE_TASK, timesheet);
                intent.putExtra("timer-id", timer.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }

            if(notify) {
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent("com.weldenix.activity.intent.action.TIMER_STOP"));
            }

        }
    }

    /**
     * Only state, pause_time and pause_length are written to the row matching the timer id; the
     * start time is never rewritten here.
     */
    private void saveTimerToDb(){
        Timer t = getSingleTimer();
        if(t != null) {
            ContentValues cv = new ContentValues();
            cv.put("state", t.getState());
            cv.put("pause_time", t.getPauseTime());
            cv.put("pause_length", t.getPauseLength());

            String where = "_id = ?";
            String[] args = {String.valueOf(t.getId())};
            getContentResolver().update(TimesheetContract.Timer.CONTENT_URI, cv, where, args);
        }
    }

    /**
     * Returns the service instance itself, which works only for clients in the same process;
     * getService is package-private.
     */
    public class LocalBinder extends Binder {
        TimerService getService() {
            return TimerService.this;
        }
    }

}
