/*
 * Rebuilds a Timer and a Stopwatch from Parcels, then drives their pause, resume and stop calls
 * and checks that the elapsed time they report holds still across them.
 */
package com.weldenix.activity.controllers.timesheets;

import android.os.Parcel;

import com.weldenix.activity.network.holders.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The time a timer measures: wall time since its start, less the time it spent paused. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private static final long MINUTE = 60000L;

    /**
     * Allows 5 seconds of slack, because System.currentTimeMillis moves on between building a
     * timer and reading its time.
     */
    private static void near(long expected, long actual) {
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 5000);
    }

    @Test
    public void aTimerKeepsItsTimesheetThroughAParcelAndCountsRunningTimeOnlyAcrossPauses() {
        long now = System.currentTimeMillis();
        // Started an hour ago, paused for 20 minutes earlier, paused again 10 minutes ago.
        Event timesheet = new Event();
        timesheet.setName("Support call");
        Parcel parcel = Parcel.obtain();
        // Elapsed is (now − 10) − (now − 60) − 20 = 30 minutes: the run from the start up to the
        // pause, less the earlier 20 minutes spent paused.
        new Timer(1, now - 60 * MINUTE, 20 * MINUTE, now - 10 * MINUTE, Timer.STATE_PAUSED, timesheet).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Timer timer = Timer.CREATOR.createFromParcel(parcel);
        assertEquals(1, timer.getId());
        assertEquals("Support call", timer.getTitle());
        near(30 * MINUTE, timer.getElapsedTime());
        // Resuming adds the 10 minutes since the pause to the pause length (20 + 10 = 30) and
        // clears the pause time, so elapsed stays now − (now − 60) − 30 = 30.
        timer.resume();
        assertTrue(timer.isRunning());
        assertEquals(0, timer.getPauseTime());
        near(30 * MINUTE, timer.getElapsedTime());
        near(30 * MINUTE, timer.getPauseLength());
        timer.pause();
        // A second pause on a timer that is already paused must change nothing.
        timer.pause();
        assertFalse(timer.isRunning());
        near(30 * MINUTE, timer.getElapsedTime());
    }

    @Test
    public void aStopwatchBanksTheTimeBeforeEachResume() {
        long now = System.currentTimeMillis();
        Parcel parcel = Parcel.obtain();
        // Ran for a minute before, then from five minutes ago until it was paused two minutes ago.
        parcel.writeLong(now - 5 * MINUTE);
        parcel.writeLong(now - 2 * MINUTE);
        parcel.writeLong(MINUTE);
        parcel.writeString(Stopwatch.State.PAUSED.name());
        parcel.setDataPosition(0);
        Stopwatch watch = Stopwatch.CREATOR.createFromParcel(parcel);
        near(4 * MINUTE, watch.getElapsedTime());
        // start on a paused stopwatch leaves it paused; only resume sets it running again.
        watch.start();
        assertEquals(Stopwatch.State.PAUSED, watch.getState());
        watch.resume();
        near(4 * MINUTE, watch.getElapsedTime());
        watch.stop();
        assertEquals(Stopwatch.State.STOPPED, watch.getState());
        near(4 * MINUTE, watch.getElapsedTime());
    }
}
