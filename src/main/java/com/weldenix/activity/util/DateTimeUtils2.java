/*
 * Converts between server time strings, epoch milliseconds and localized display text, and picks
 * the next occurrence of a recurring calendar item. serverToDate is the main parser: it tries two
 * UTC patterns, a day-month-year pattern and a /Date(millis)/ wrapper in turn, and the range,
 * formatDateTimeFromUtcString and recurrence helpers all start from it. formatDateTime maps the
 * FORMAT_* codes to SimpleDateFormat or to Android DateUtils flags, and the relative-time methods
 * fall back to its numeric-date form. getBestDueForRecurrence takes a period such as the one
 * getNextRRulePeriod returns and shifts the item's due offset onto it.
 */
package com.weldenix.activity.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.RRulePeriod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateTimeUtils2 {

    public static final String SERVER_FORMAT_IN_UTC = "yyyy-MM-dd HH:mm:ss";
    public static final String SERVER_FORMAT_IN_UTC2 = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DISPLAY_FORMAT_DATE_DASHES = "d-MMM-yyyy";

    /**
     * Codes for formatDateTime's format argument: 4 and 5 go through SimpleDateFormat, and the
     * others select DateUtils flag sets.
     */
    public static final int FORMAT_DATE_NUMERIC = 0;
    public static final int FORMAT_TIME = 1;
    public static final int FORMAT_DATE_WEEKDAY = 2;
    public static final int FORMAT_DATE_TIME = 3;
    public static final int FORMAT_SERVER_TRANSFER = 4;
    public static final int FORMAT_DATE_DASHES = 5;
    public static final int FORMAT_DATE_WEEKDAY_TIME = 6;
    public static final int FORMAT_DATE_WEEKDAY_NO_YEAR = 7;
    public static final int FORMAT_DATE_ONLY = 8;

    /**
     * Sets UTC on every call, so the text does not depend on the device zone;
     * DateTimeUtils.getPeriod builds its bounds with it.
     */
    public static String formatServerTransfer(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat(SERVER_FORMAT_IN_UTC);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeInMillis));
    }

    /**
     * A code not listed below leaves flags at 0, so DateUtils applies its own default fields.
     * FORMAT_DATE_DASHES formats in the device zone and default locale, while
     * FORMAT_SERVER_TRANSFER gives the same text as formatServerTransfer.
     */
    public static String formatDateTime(Context context, long timeInMillis, int format) {
        int flags = 0;
        String returnString = "";
        if (format == FORMAT_SERVER_TRANSFER) {
            SimpleDateFormat sdf = new SimpleDateFormat(SERVER_FORMAT_IN_UTC);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            returnString = sdf.format(new Date(timeInMillis));
        } else if (format == FORMAT_DATE_DASHES) {
            SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_FORMAT_DATE_DASHES);
            returnString = sdf.format(new Date(timeInMillis));
        } else {

            if (format == FORMAT_DATE_NUMERIC) {
                flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR;
            } else if (format == FORMAT_TIME) {
                flags = DateUtils.FORMAT_SHOW_TIME;
            } else if (format == FORMAT_DATE_WEEKDAY) {
                flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
            } else if (format == FORMAT_DATE_WEEKDAY_TIME) {
                flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
            } else if (format == FORMAT_DATE_TIME) {
                flags = DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
            } else if (format == FORMAT_DATE_WEEKDAY_NO_YEAR) {
                flags = DateUtils.FORMAT_SHOW_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_WEEKDAY
                        | DateUtils.FORMAT_ABBREV_MONTH
                        | DateUtils.FORMAT_SHOW_DATE;
            } else if (format == FORMAT_DATE_ONLY) {
              // Only the year flag is set here; which other fields appear is left to DateUtils.
              flags = DateUtils.FORMAT_SHOW_YEAR;
            }
            returnString = DateUtils.formatDateTime(context, timeInMillis, flags);
        }

        return returnString;
    }

    /**
     * Positive for past instants and negative for future ones, counted in whole seconds,
     * truncated.
     */
    private static long secondsFromNow(long timeInMillis) {
        final long now = System.currentTimeMillis();
        return (now - timeInMillis) / 1000;
    }

    /**
     * Returns an uppercase label only for past instants: under 240 seconds gives elapsed_now,
     * under 24 hours elapsed_today, and 24 to 47 hours elapsed_yesterday. Everything else,
     * including future times, 2 to 6 days ago and a week or more ago, falls through to the numeric
     * date. For 30 hours ago, hoursFromNow = 30 and daysFromNow = 1, so it reads as yesterday.
     */
    public static String formatRelativeToNow(Context context, long timeInMillis) {
        String returnVal = "";

        long secondsFromNow = secondsFromNow(timeInMillis);

        if (secondsFromNow > 0) {

            if (secondsFromNow < 60) {
                returnVal =  context.getResources().getString(R.string.elapsed_now).toUpperCase();
            }
            else {

                long minutesFromNow = secondsFromNow / 60;

                if (minutesFromNow <= 3) {
                    returnVal =  context.getResources().getString(R.string.elapsed_now).toUpperCase();
                } else {

                    long hoursFromNow = minutesFromNow / 60;
                    if (hoursFromNow < 24) {
                        returnVal = context.getResources().getString(R.string.elapsed_today).toUpperCase();
                    } else {

                        long daysFromNow = hoursFromNow / 24;
                        if (daysFromNow < 7) {

                            if (daysFromNow == 1) {
                                returnVal =  context.getResources().getString(R.string.elapsed_yesterday).toUpperCase();
                            }
                        }
                    }
                }
            }
        }

        if (returnVal.isEmpty()) {
            returnVal = DateTimeUtils2.formatDateTime(context, timeInMillis, DateTimeUtils2.FORMAT_DATE_NUMERIC);
        }

        return returnVal;
    }

    /**
     * Both range helpers pass the whole span to DateUtils.formatDateRange with abbreviated names;
     * formatRangeNoDate leaves out FORMAT_SHOW_DATE.
     */
    public static String formatRange(Context context, long startMillis, long endMillis) {
        return DateUtils.formatDateRange(context, startMillis, endMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String formatRangeNoDate(Context context, long startMillis, long endMillis) {
        return DateUtils.formatDateRange(context, startMillis, endMillis,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }

    // from Server.
    public static String formatRangeFromUtcInclusive(Context context, String serverDateUtcStringFrom, String serverDateUtcStringTo) {
            // A gap of exactly 24 hours is shown as the start's weekday date plus " - All Day";
            // any other gap, shorter or longer, goes to formatRangeNoDate. An unparsable bound
            // gives "".
            String returnFormat = "";
            Date dateFrom = serverToDate(serverDateUtcStringFrom);
            Date dateTo = serverToDate(serverDateUtcStringTo);

            if (dateFrom != null && dateTo != null) {
                long diff = dateTo.getTime() - dateFrom.getTime();
                if (diff == (DateUtils.DAY_IN_MILLIS)) {
                    returnFormat = formatDateTime(context, dateFrom.getTime(), FORMAT_DATE_WEEKDAY) + " - All Day";
                } else
                    returnFormat = formatRangeNoDate(context, dateFrom.getTime(), dateTo.getTime());
            }
            return returnFormat;
    }

    /**
     * Matches formatRangeFromUtcInclusive, except that ranges that are not all-day keep their
     * dates through formatRange.
     */
    public static String formatRangeFromUtc(Context context, String serverDateUtcStringFrom, String serverDateUtcStringTo) {
        String returnFormat = "";
        Date dateFrom = serverToDate(serverDateUtcStringFrom);
        Date dateTo = serverToDate(serverDateUtcStringTo);

        if (dateFrom != null && dateTo != null) {
            long diff = dateTo.getTime() - dateFrom.getTime();
            if (diff == (DateUtils.DAY_IN_MILLIS)) {
                returnFormat = formatDateTime(context, dateFrom.getTime(), FORMAT_DATE_WEEKDAY) + " - All Day";
            } else
                returnFormat = formatRange(context, dateFrom.getTime(), dateTo.getTime());
        }
        return returnFormat;
    }



    /**
     * Units here carry their own leading space, so (1, " minute") gives "1 minute" and (5, "
     * minute") gives "5 minutes ".
     */
    private static String pluralize(int qty, String unit) {
        String s = qty == 0 ? "" :
                qty == 1 ? Integer.toString(qty) + unit :
                        Integer.toString(qty) + unit + "s ";
        return s;
    }

    /**
     * Truncates to whole seconds and reports the largest unit, adding the next smaller unit for
     * hours and days; 30 days or more become months of 30 days with no remainder. For 3,700,000
     * ms: 3700 seconds, 61 minutes, hours = 1 and minutes = 1, so "1 hour 1 minute". 65 days gives
     * "2 months ", and under one second gives "".
     */
    public static String formatDurationBetweenDates(long startTime, long endTime) {

        long diffMilliSeconds = endTime - startTime;

        int seconds = (int) (diffMilliSeconds / 1000);

        if (seconds < 60) {
            return pluralize(seconds, " second");
        }

        int minutes = seconds / 60;

        if (minutes < 60) {
            return pluralize(minutes, " minute");
        }

        int hours = minutes / 60;

        if (hours < 24) {
            minutes %= 60;
            return pluralize(hours, " hour") + " " + pluralize(minutes, " minute");
        }

        int days = hours / 24;

        if (days < 30) {
            hours %= 24;
            return pluralize(days, " day") + " " + pluralize(hours, " hour");
        } else {

            int months = days / 30;
            return pluralize(months, " month");

        }
    }

    /**
     * Duration from the given instant up to now; a future instant makes the difference negative.
     */
    public static String formatDurationRelativeToNow(long startTimeWithOutOfSequenceFromServer) {
        return DateTimeUtils2.formatDurationBetweenDates(startTimeWithOutOfSequenceFromServer, System.currentTimeMillis());
    }

    /**
     * Tries the space pattern, then the 'T' pattern, then the /Date(millis)/ wrapper, with no
     * dashed-date step. The patterns parse in the device's default zone, so there is no UTC shift.
     * When neither pattern matches and the rest is not a plain long, parseLong's
     * NumberFormatException is not caught and reaches the caller.
     */
    public static Date serverToDateAsIs(String serverString) {

        Date date = null;

        if (!TextUtils.isEmpty(serverString)) {

            SimpleDateFormat sdfUTC = new SimpleDateFormat(SERVER_FORMAT_IN_UTC);

            try {
                date = sdfUTC.parse(serverString);
            } catch (ParseException e) {
                sdfUTC = new SimpleDateFormat(SERVER_FORMAT_IN_UTC2);
                try {
                    date = sdfUTC.parse(serverString);
                } catch (ParseException e2) {
                    Long utcTimestamp = null;
                    utcTimestamp = Long.parseLong(serverString.replace("/Date(", "").replace(")/", ""));
                    if (utcTimestamp >= 0) {
                        date = new Date(utcTimestamp.longValue());
                    }
                }
            }
        }

        return date;
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and then the 'T' form as UTC, then "d-MMM-yyyy" as UTC midnight
     * with default-locale month names, then a "/Date(millis)/" wrapper. Empty input, a negative
     * timestamp or text that no step accepts gives null, and the last failure is swallowed.
     */
    public static Date serverToDate(String serverString) {

        Date date = null;

        if (!TextUtils.isEmpty(serverString)) {

            SimpleDateFormat sdfUTC = new SimpleDateFormat(SERVER_FORMAT_IN_UTC);
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                date = sdfUTC.parse(serverString);
            } catch (ParseException e) {
                sdfUTC = new SimpleDateFormat(SERVER_FORMAT_IN_UTC2);
                sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = sdfUTC.parse(serverString);
                } catch (ParseException e2) {


                    sdfUTC = new SimpleDateFormat(DISPLAY_FORMAT_DATE_DASHES);
                    sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        date = sdfUTC.parse(serverString);
                    } catch (ParseException e3) {
                        Long utcTimestamp = null;
                        try {
                            utcTimestamp = Long.parseLong(serverString.replace("/Date(", "").replace(")/", ""));
                            if (utcTimestamp >= 0) {
                                // The Calendar only carries the instant, so the result equals new
                                // Date(utcTimestamp).
                                Calendar calendarUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                calendarUtc.setTimeInMillis(utcTimestamp);
                                date = calendarUtc.getTime();
                            }
                        } catch (NumberFormatException e4) {

                        }
                    }
                }
            }
        }

        return date;
    }

    /**
     * Gives "" when serverToDate cannot read the string; otherwise the result of formatDateTime
     * with the given code.
     */
    public static String formatDateTimeFromUtcString(Context context, String serverDateUtcString, int format) {
        String returnFormat = "";

        Date dateTo = serverToDate(serverDateUtcString);

        if (dateTo != null) {
            returnFormat = formatDateTime(context, dateTo.getTime(), format);
        }
        return returnFormat;
    }

    /**
     * minutes is now minus parsedDate, truncated toward zero, so a negative value means the date
     * is ahead. Ahead by over a day gives days away, by 61 minutes to a day gives hours away, and
     * by 2 to 60 minutes gives mins away. From -1 to 1 minute gives the seconds-ago text. Past
     * dates then step through minutes, hours and days ago, and a week or more shows the numeric
     * date.
     */
    public static String formatTimeAgo(Context context, Date parsedDate) {

        Date currentDate = new Date();

        Calendar calendarNow = Calendar.getInstance();
        calendarNow.set(Calendar.HOUR_OF_DAY, 0);
        calendarNow.set(Calendar.MINUTE, 0);
        calendarNow.set(Calendar.SECOND, 0);
        calendarNow.set(Calendar.MILLISECOND, 0);


        Date currentMidDate = calendarNow.getTime();

        long time = parsedDate.getTime();
        long diffInMillSeconds = currentDate.getTime() - time;
        final long minutes = diffInMillSeconds / (1000 * 60);

        // Day counts are measured from today's local midnight, not from now, so they follow
        // calendar days. At 10:00, a date 30 hours ago sits 20 hours before midnight; that
        // truncates to 0 and is raised to 1 day ago.
        long diffInMillSecondsWithMidDate =   currentMidDate.getTime() - time ;


        String timeAgo = null;

         if (minutes < -1440) {

            // At 10:00, a date three days ahead at 10:00 lies 3 days 10 hours past midnight; the
            // quotient truncates to -3, which is negated to 3.
            int val = (int) (diffInMillSecondsWithMidDate / (24 * 60 * 60 * 1000));
            val = Math.max(val * -1, 1);
            timeAgo = String.format(context.getString(R.string.due_date_days_away), val);


        } else if (minutes >= -1440 && minutes < -60) {

            int val = (int) (-minutes / (60));
            timeAgo = String.format("%d hours away", val);

        } else if (minutes >= -60 && minutes < -1) {

            int val = (int) (-minutes  );
            timeAgo = String.format("%d mins away", val);

        } else if ((minutes <= 1)) {
            timeAgo = context.getString(R.string.due_date_seconds_ago);
        } else if (minutes < 60) {
            timeAgo = String.format(context.getString(R.string.due_date_minutes_ago), (int) minutes);
        } else if (minutes < (24 * 60)) {
            int val = (int) (minutes / (60));
            timeAgo = String.format("%d hours ago", val);
        } else if (minutes < (7 * 24 * 60)) {
            int val = (int) (diffInMillSecondsWithMidDate / (24 * 60 * 60 * 1000));
            val = Math.max(val, 1);
            timeAgo = String.format(context.getString(R.string.due_date_days_ago), val);
        } else {
            timeAgo = DateTimeUtils2.formatDateTime(context, parsedDate.getTime(), DateTimeUtils2.FORMAT_DATE_NUMERIC);
        }

      return  timeAgo;
    }

    /**
     * Walks the periods in list order and stops at the first one still current. For all-day items
     * that is the first period whose end is after now; otherwise it is the first whose start day
     * has not yet ended, meaning its 23:59:59 local time is after now. If no period qualifies, the
     * last one is returned. Null when the item, its rule or its period list is missing or empty.
     */
    public static RRulePeriod getNextRRulePeriod(CalendarView item) {

        RRulePeriod nextPeriod = null;

        if (item != null && item.getrRule() != null && !item.getrRule().isEmpty()) {

            List<RRulePeriod> rRulePeriodList = item.getRecurringRulePeriods();

            if (rRulePeriodList != null && rRulePeriodList.size() != 0) {

                Date nowLocal = new Date();

                Date bestDateStart = new Date(0);
                Date bestDateEnd = new Date(0);
                int bestIndex = -1;

                for (int i = 0; i < rRulePeriodList.size(); i++) {
                    RRulePeriod period = rRulePeriodList.get(i);

                    // bestIndex is set before the test, so a loop that finishes without a break
                    // leaves it on the last index.
                    bestIndex = i;

                    bestDateStart = DateTimeUtils2.serverToDate(period.getStartUtcString());
                    bestDateEnd = DateTimeUtils2.serverToDate(period.getEndUtcString());

                    if (item.isAllDay()) {
                        if (bestDateEnd.compareTo(nowLocal) > 0) {
                            break;
                        }
                    } else {
                        Calendar c = Calendar.getInstance();
                        c.setTime(bestDateStart);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        c.add(Calendar.DAY_OF_MONTH, 1); // 22 march 00:00:00 -> 23 march 0:00:0
                        c.add(Calendar.SECOND, -1); //  22 march 00:00:00 -> 23 march 0:,  -1 for 22 march 11:59:59

                        if (c.getTime().compareTo(nowLocal) > 0) {
                            break;
                        }
                    }
                }

                if (bestIndex > -1) {
                    nextPeriod = rRulePeriodList.get(bestIndex);
                }
            }
        }
        return nextPeriod;
    }

    /**
     * Keeps the item's start-to-due gap and applies it to the period's start. For an item starting
     * at 09:00 and due at 17:00 the gap is 8 hours, so a period starting at 09:00 on a later day
     * gets a due time of 17:00 that day. Null unless the end and due strings are non-empty and
     * nextPeriod is set.
     */
    public static Date getBestDueForRecurrence(CalendarView item, RRulePeriod nextPeriod) {

        Date bestDue = null;

        if (item.getEndUtcString() != null && !item.getEndUtcString().isEmpty() &&
                item.getDueUtcString() != null && !item.getDueUtcString().isEmpty() &&
                nextPeriod != null) {

            Date startUtc = DateTimeUtils2.serverToDate(item.getStartUtcString());
            Date dueUtc = DateTimeUtils2.serverToDate(item.getDueUtcString());

            long diffInMillSeconds = dueUtc.getTime() - startUtc.getTime();

            Date bestDateStart = DateTimeUtils2.serverToDate(nextPeriod.getStartUtcString());

            bestDue = new Date(bestDateStart.getTime() + diffInMillSeconds);

        }
        return bestDue;
    }


}
