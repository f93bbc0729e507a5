/*
 * Formats a duration in milliseconds, passed as a float, as hh:mm:ss, as whole hours and minutes,
 * or as "H hrs M mins"; each truncates toward zero instead of rounding. A float keeps about seven
 * significant digits, so durations beyond roughly 16.7 million ms lose millisecond precision.
 */
package com.weldenix.activity.util;

public class TimerUtils
{

    public static String getDisplayDuration(float duration)
    {
        // Each unit is counted from the whole duration, then seconds and minutes wrap with %60;
        // hours never wrap, so 100 hours shows as 100. Example: 3725000 ms gives 3725 s, 62 min
        // and 1 h, shown as 01:02:05.
        long seconds = (long) (duration / 1000);
        long minutes = (long) (duration / 1000 / 60);
        long hours = (long) (duration / 1000 / 60 / 60);
        seconds = seconds % 60;

        String secondsStr = String.valueOf(seconds);
        // Together the two checks pad 0 to 9 to two digits; negative values keep their sign and
        // get no padding.
        if (seconds == 0)
        {
            secondsStr = "00";
        }

        if (seconds > 0 && seconds < 10)
        {
            secondsStr = "0" + secondsStr;
        }

        minutes = minutes % 60;
        String minutesStr = String.valueOf(minutes);
        if (minutes == 0)
        {
            minutesStr = "00";
        }

        if (minutes < 10 && minutes > 0)
        {
            minutesStr = "0" + minutesStr;
        }

        String hoursStr = String.valueOf(hours);
        if (hours == 0)
        {
            hoursStr = "00";
        }

        if (hours < 10 && hours > 0)
        {
            hoursStr = "0" + hoursStr;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(hoursStr).append(":").append(minutesStr).append(":").append(secondsStr);

        return builder.toString();
    }

    /**
     * Returns {hours, minutes} with minutes already in 0 to 59 and seconds dropped; the cast
     * happens before %60. Example: 5430000 ms is 90.5 minutes, giving {1, 30}.
     */
    public static int[] getDuration(float duration)
    {
        long minutes = (long) (duration / 1000 / 60) % 60;
        long hours = (long) (duration / 1000 / 60 / 60);

        return new int[] { (int) hours, (int) minutes };
    }

    /**
     * Unpadded output; 5430000 ms reads "1 hrs 30 mins".
     */
    public static String getDisplayDuration2(float duration)
    {
        long seconds = (long) (duration / 1000);
        long minutes = (long) (duration / 1000 / 60);
        long hours = (long) (duration / 1000 / 60 / 60);

        minutes = minutes % 60;
        String minutesStr = String.valueOf(minutes);
        if (minutes == 0)
        {
            minutesStr = "0";
        }

        String hoursStr = String.valueOf(hours);
        if (hours == 0)
        {
            hoursStr = "0";
        }

        StringBuilder builder = new StringBuilder();
        builder.append(hoursStr).append(" hrs ").append(minutesStr).append(" mins");

        return builder.toString();
    }
}
