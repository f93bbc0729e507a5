/*
 * Measures wall-clock time across pauses as a small state machine. start works only from INITIAL.
 * pause works only from RUNNING, and stop from RUNNING or PAUSED. resume continues from PAUSED or
 * STOPPED. Time from earlier running spans is folded into mPrevDuration, so getElapsedTime adds it
 * to the current span. The state and times can be written to a Parcel and read back.
 */
package com.weldenix.activity.controllers.timesheets;

import android.os.Parcel;
import android.os.Parcelable;

public class Stopwatch implements Parcelable {
    private static final String TAG = Stopwatch.class.getSimpleName();
    
    public static enum State {
        INITIAL, RUNNING, PAUSED, STOPPED   
    }

    public static final int STATE_RUNNING = 0;
    public static final int STATE_PAUSED = 1;

    private State mState;
    /**
     * Start of the current running span; mStopTime is its end once paused or stopped.
     */
    private long mStartTime = 0;
    private long mStopTime = 0;
    /**
     * Total milliseconds from running spans that ended before the current one.
     */
    private long mPrevDuration = 0;

    public Stopwatch() {
        mState = State.INITIAL;
    }

    public Stopwatch(Parcel in) {
        readFromParcel(in);
    }

    public boolean isRunning() {
        return mState == State.RUNNING;
    }

    public void start() {
        // Calls in any other state are ignored, so a started stopwatch can't be reset this way.
        if (mState == State.INITIAL) {
            mStartTime = System.currentTimeMillis();
            mStopTime = 0;
            mPrevDuration = 0;
            mState = State.RUNNING;
        }
    }

    public void resume() {
        if (mState == State.PAUSED || mState == State.STOPPED) {
            // This must be read before mStartTime is replaced: started at 1000 and paused at 4000,
            // a resume at 10000 stores 3000, so at 12000 the total is 5000.
            mPrevDuration = getElapsedTime();
            mStartTime = System.currentTimeMillis();
            mStopTime = 0;
            mState = State.RUNNING;
        }
    }

    public void pause() {
        if (mState == State.RUNNING) {
            mStopTime = System.currentTimeMillis();
            mState = State.PAUSED;
        }
    }

    public void stop() {
        if (mState == State.RUNNING || mState == State.PAUSED) {
            mStopTime = System.currentTimeMillis();
            mState = State.STOPPED;
        }
    }

    public long getElapsedTime() {
        if (mState == State.INITIAL) {
            return 0;
        }
        // While paused or stopped, the frozen span end is used, so the result stops growing.
        return (mState == State.PAUSED || mState == State.STOPPED)
                ? mStopTime - mStartTime + mPrevDuration
                : System.currentTimeMillis() - mStartTime + mPrevDuration;
    }

    // Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartTime);
        dest.writeLong(mStopTime);
        dest.writeLong(mPrevDuration);
        // A null state is written as an empty string, which valueOf rejects on reading, and the
        // stopwatch then falls back to INITIAL.
        dest.writeString(mState == null ? "" : mState.name());
    }

    private void readFromParcel(Parcel in) {
        // Fields must be read in the same order writeToParcel wrote them.
        mStartTime = in.readLong();
        mStopTime = in.readLong();
        mPrevDuration = in.readLong();

        try {
            mState = State.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            mState = State.INITIAL;
        }

    }

    public State getState() {
        return mState;
    }


    public boolean isInitial() {
        return mState == State.INITIAL;
    }

    public static final Parcelable.Creator<Stopwatch> CREATOR = new Parcelable.Creator<Stopwatch>() {
        public Stopwatch createFromParcel(Parcel in) {
            return new Stopwatch(in);
        }

        public Stopwatch[] newArray(int size) {
            return new Stopwatch[size];
        }
    };

}
