/*
 * Holds a time span as a tick count, day, hour, minute, second and millisecond parts, and
 * fractional totals. These are independent fields, and no code keeps them consistent with each
 * other. The Parcelable methods move all eleven instance fields in one fixed order. getTicks
 * derives a tick value from the hour, minute and second parts alone by placing them on a fixed UTC
 * day and converting epoch milliseconds to ticks.
 */
package com.weldenix.activity.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

public class Duration implements Parcelable {


    /**
     * One millisecond holds 10,000 ticks, so a tick is 100 nanoseconds.
     */
    private static final long TICKS_PER_MILLISECOND = 10000L;
    /**
     * Offset added after scaling so the result counts ticks from the tick origin rather than from
     * the Unix epoch that getTimeInMillis uses.
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;


    private long Ticks;
    private int Days;
    private int Hours;
    private int Milliseconds;
    private int Minutes;
    private int Seconds;
    private float TotalDays;
    private float TotalHours;
    private float TotalMilliseconds;
    private float TotalMinutes;
    private float TotalSeconds;


    /**
     * The int argument widens into the long field, so values beyond the int range cannot be set
     * here.
     */
    public void setTicks(int ticks) {
        Ticks = ticks;
    }

    public int getDays() {
        return Days;
    }

    public void setDays(int days) {
        Days = days;
    }

    public int getHours() {
        return Hours;
    }

    public void setHours(int hours) {
        Hours = hours;
    }

    public int getMilliseconds() {
        return Milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        Milliseconds = milliseconds;
    }

    public int getMinutes() {
        return Minutes;
    }

    public void setMinutes(int minutes) {
        Minutes = minutes;
    }

    public int getSeconds() {
        return Seconds;
    }

    public void setSeconds(int seconds) {
        Seconds = seconds;
    }

    public float getTotalDays() {
        return TotalDays;
    }

    /**
     * The total setters take an int and widen it to float, so a fractional total can only arrive
     * through a parcel.
     */
    public void setTotalDays(int totalDays) {
        TotalDays = totalDays;
    }

    public float getTotalHours() {
        return TotalHours;
    }

    public void setTotalHours(int totalHours) {
        TotalHours = totalHours;
    }

    public float getTotalMilliseconds() {
        return TotalMilliseconds;
    }

    public void setTotalMilliseconds(int totalMilliseconds) {
        TotalMilliseconds = totalMilliseconds;
    }

    public float getTotalMinutes() {
        return TotalMinutes;
    }

    public void setTotalMinutes(int totalMinutes) {
        TotalMinutes = totalMinutes;
    }

    public float getTotalSeconds() {
        return TotalSeconds;
    }

    public void setTotalSeconds(int totalSeconds) {
        TotalSeconds = totalSeconds;
    }


    @Override
    public String toString() {
        // Shows only hours and minutes, e.g. Hours 1 and Minutes 30 give "1hrs 30mins"; days and
        // seconds are left out.
        return Hours + "hrs " + Minutes + "mins";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes one long, five ints and five floats; readFromParcel must read the same types in this
     * order or every later field shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeLong(Ticks);
        dest.writeInt(Days);
        dest.writeInt(Hours);
        dest.writeInt(Milliseconds);
        dest.writeInt(Minutes);
        dest.writeInt(Seconds);
        dest.writeFloat(TotalDays);
        dest.writeFloat(TotalHours);
        dest.writeFloat(TotalMilliseconds);
        dest.writeFloat(TotalMinutes);
        dest.writeFloat(TotalSeconds);

    }


    /**
     * Mirrors writeToParcel field for field.
     */
    private void readFromParcel(Parcel in) {
        Ticks = in.readLong();
        Days = in.readInt();
        Hours = in.readInt();
        Milliseconds = in.readInt();
        Minutes = in.readInt();
        Seconds = in.readInt();
        TotalDays = in.readFloat();
        TotalHours = in.readFloat();
        TotalMilliseconds = in.readFloat();
        TotalMinutes = in.readFloat();
        TotalSeconds = in.readFloat();

    }

    public Duration(Parcel in) {

        readFromParcel(in);
    }

    public Duration() {

    }

    public static final Creator<Duration> CREATOR = new Creator<Duration>() {
        public Duration createFromParcel(Parcel in) {
            return new Duration(in);
        }

        public Duration[] newArray(int size) {
            return new Duration[size];
        }
    };

    // Converts Hours, Minutes and Seconds on a fixed UTC date into .NET-style ticks
    public long getTicks() {


        // Starts from the current instant in UTC; the date and time fields are overwritten below,
        // and MILLISECOND is cleared so the current instant's milliseconds do not leak into the
        // result.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Pins the date to a fixed day in year 1 so only the time of day varies between calls.
        cal.set(1, Calendar.JANUARY, 1);
        cal.set(Calendar.WEEK_OF_YEAR, 2);
        cal.set(Calendar.DAY_OF_MONTH, 3);
        cal.set(Calendar.MILLISECOND, 0);

        // Only these three parts feed the result; the stored Ticks, Days and Milliseconds values
        // are not read.
        cal.set(Calendar.HOUR_OF_DAY, Hours);
        cal.set(Calendar.MINUTE, Minutes);
        cal.set(Calendar.SECOND, Seconds);

        long mills = cal.getTimeInMillis();

        // With mills 0 the result would be 621355968000000000, and each further second adds
        // 10,000,000; negative mills, for instants before the Unix epoch, lower it.
        long ticks = (mills * TICKS_PER_MILLISECOND) + TICKS_AT_EPOCH;


        return ticks;

    }


}
