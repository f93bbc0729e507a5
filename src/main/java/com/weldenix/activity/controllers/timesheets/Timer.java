/*
 * Tracks elapsed time for a timesheet event, leaving out the time spent paused. It keeps a start
 * time, the total length of finished pauses and the start of the current pause. All of these
 * values come in through the constructor or a Parcel. Any state other than STATE_RUNNING is
 * treated as paused.
 */
package com.weldenix.activity.controllers.timesheets;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldenix.activity.network.holders.Event;

public class Timer implements Parcelable {
    private static final String TAG = Timer.class.getSimpleName();

    public static final int STATE_RUNNING = 0;
    public static final int STATE_PAUSED = 1;

    private long mStartTime;
    /**
     * Sum of finished pauses, in milliseconds; mPauseTime is when the current pause began, and 0
     * while running.
     */
    private long mPauseLength;
    private long mPauseTime;
    private int mState;
    private int mId;

    private Event mTimesheet;

    public Timer(int id, long startTime, long pauseLength, long pauseTime, int state, Event timesheet) {
        mId = id;
        mStartTime = startTime;
        mPauseLength = pauseLength;
        mPauseTime = pauseTime;
        mState = state;
        mTimesheet = timesheet;
    }

    public String getTitle() {
        // Needs a timesheet event; a null one fails here.
        return mTimesheet.getName();
    }

    public Timer(Parcel in) {
        readFromParcel(in);
    }

    public boolean isRunning() {
        return mState == STATE_RUNNING;
    }

    public void resume() {
        if (mState == STATE_PAUSED) {
            long currentTime = System.currentTimeMillis();
            // Adds the pause that just ended: started at 0, paused at 5000 and resumed at 8000
            // gives a pauseLength of 3000, so elapsed time is 7000 at 10000.
            long tempPauseLength = currentTime - mPauseTime;

            mPauseLength += tempPauseLength;
            mState = STATE_RUNNING;

            // Zeroed so getPauseTime reports no pause in progress while running.
            mPauseTime = 0;
        }
    }

    public void pause() {
        if (mState == STATE_RUNNING) {
            mPauseTime = System.currentTimeMillis();
            mState = STATE_PAUSED;
        }
    }

    public long getElapsedTime() {
        long currentTime = System.currentTimeMillis();
        // The paused branch reduces to mPauseTime - mStartTime - mPauseLength, so the value is
        // frozen: start 0, past pauses 3000 and paused at 12000 gives 9000 whatever the current
        // time.
        return (isRunning()) ? currentTime - mStartTime - mPauseLength : currentTime - mStartTime - mPauseLength - (currentTime - mPauseTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartTime);
        dest.writeLong(mPauseLength);
        dest.writeLong(mPauseTime);
        dest.writeInt(mState);
        dest.writeInt(mId);
        // The event is parcelled last and read back with Event's class loader; this order must
        // match readFromParcel.
        dest.writeParcelable(mTimesheet, flags);
    }

    private void readFromParcel(Parcel in) {
        mStartTime = in.readLong();
        mPauseLength = in.readLong();
        mPauseTime = in.readLong();
        mState = in.readInt();
        mId = in.readInt();
        mTimesheet = in.readParcelable(Event.class.getClassLoader());
    }

    public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {
        public Timer createFromParcel(Parcel in) {
            return new Timer(in);
        }

        public Timer[] newArray(int size) {
            return new Timer[size];
        }
    };

    public int getId() {
        return mId;
    }

    public Event getTimesheet() {
        return mTimesheet;
    }

    public long getPauseLength() {
        return mPauseLength;
    }

    public long getPauseTime() {
        return mPauseTime;
    }

    public int getState() {
        return mState;
    }
}
