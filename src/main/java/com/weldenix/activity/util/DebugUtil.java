package com.weldenix.activity.util;

import com.google.gson.Gson;

/**
 * Records one timed span in milliseconds at a time; a new start overwrites the previous one.
 */
public class DebugUtil
{

    private long mDuration;
    private long mStartTime;

    /**
     * Converts an object to a json string but is meant for debugging purposes only
     */
    public static String convertToJsonStr(Object object)
    {
        Gson gson = new Gson();

        return gson.toJson(object);
    }

    public void startDurationTracking()
    {
        this.mStartTime = System.currentTimeMillis();
    }

    public void stopDurationTracking()
    {
        // This is elapsed wall-clock milliseconds since the last start, and getDuration keeps
        // returning it until the next stop.
        this.mDuration = System.currentTimeMillis() - this.mStartTime;
        this.mStartTime = 0L;
    }

    public long getDuration()
    {
        return this.mDuration;
    }
}
