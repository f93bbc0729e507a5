/*
 * Formats and parses dates for server exchange and on-screen text, and builds calendar-day and
 * week ranges. serverToDate accepts either of two "yyyy-MM-dd" patterns or a "/Date(millis)/"
 * wrapper, and the SimpleDateFormat display methods format in the device's default zone with
 * English month and weekday names. getRangeString ties these together: getRangeToday brackets the
 * start's day, and isWithinRange decides whether times alone are enough. The range builders change
 * the Calendar they are given, so callers that still need the original must pass a copy. getPeriod
 * builds its UTC from/to strings through DateTimeUtils2.formatServerTransfer.
 */
package com.weldenix.activity.util;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {

    /**
     * The two SERVER_TRANSFER patterns differ only in the 'T' separator, and serverToDate tries
     * them in turn; the DISPLAY patterns feed dateToDisplayDateFormat and its fixed-pattern
     * siblings.
     */
    public static final String SERVER_TRANSFER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String SERVER_TRANSFER_DATE_FORMAT2 = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DISPLAY_FORMAT_DATE_TIME = "d MMM yyyy hh:mm a";
    public static final String DISPLAY_FORMAT_DATE_TIME_WEEKDAY = "EEE, d MMM yyyy hh:mm a";
    public static final String DISPLAY_FORMAT_DATE_ONLY = "d MMM yyyy";
    public static final String DISPLAY_FORMAT_DATE_TIME_WEEKDAY2 = "EEEE, d MMM yyyy";
    public static final String DISPLAY_FORMAT_DATE_ONLY_DASHES = "d-MMM-yyyy";
    public static final String DISPLAY_DATE_FORMAT2 = "EEE, d MMM";
    public static final String DISPLAY_DATE_TIME_ONLY = "hh:mm a";
    public static final String DISPLAY_FORMAT_DATE_ONLY_NUMBERS = "dd/MM/yy";


    /**
     * When the end falls within the start's calendar day (local midnight to 23:59:59), only the
     * times are shown, as in "09:00 AM - 11:30 AM"; otherwise both sides use the full
     * DISPLAY_FORMAT_DATE_TIME pattern.
     */
    public static String getRangeString(Date startDate, Date endDate) {
        StringBuilder builder = new StringBuilder();
        // getRangeToday(Date) works on a fresh Calendar, so startDate itself is not changed.
        Date[] todayRange = getRangeToday(startDate);
        if (isWithinRange(todayRange[0], todayRange[1], endDate)) {
            builder.append(dateToTimeOnly(startDate));
            builder.append(" - ");
            builder.append(dateToTimeOnly(endDate));
        } else {
            builder.append(dateToDisplayDateFormat(startDate,DISPLAY_FORMAT_DATE_TIME));
            builder.append(" - ");
            builder.append(dateToDisplayDateFormat(endDate,DISPLAY_FORMAT_DATE_TIME));
        }
        return builder.toString();
    }

    /**
     * Strips the "/Date(" and ")/" wrapper and reads the rest as epoch milliseconds, so
     * "/Date(1000)/" becomes one second past the epoch. A negative value gives null. Leftover text
     * that is not a plain long, such as an offset suffix, also gives null after the parse error is
     * printed.
     */
    public static Date serverTimestampToDate(String timestampString) {
        Date date = null;
        if (timestampString != null) {
            Long utcTimestamp;
            try {
                utcTimestamp = Long.parseLong(timestampString.replace("/Date(", "").replace(")/", ""));
                if (utcTimestamp < 0) {
                    date = null;
                } else {
                    date = new Date(utcTimestamp);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Tries three forms in order: the 'T' pattern, then the space pattern, then the /Date(millis)/
     * wrapper. Both patterns parse in the device's default zone, whereas
     * dateToServerDateTransferFormat writes UTC. Null or empty input, a negative timestamp, or
     * text that no step accepts gives null.
     */
    public static Date serverToDate(String serverString) {
        SimpleDateFormat sdfUTC = new SimpleDateFormat(SERVER_TRANSFER_DATE_FORMAT2);
        Date date = null;

        boolean parsedOK = true;

        if (!TextUtils.isEmpty(serverString)) {

            try {
                date = sdfUTC.parse(serverString);
            } catch (ParseException e) {
                e.printStackTrace();
                parsedOK = false;
            }

            if (!parsedOK) {
                sdfUTC = new SimpleDateFormat(SERVER_TRANSFER_DATE_FORMAT);
                try {
                    date = sdfUTC.parse(serverString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    parsedOK = false;
                }
            }

            // Runs whenever the first pattern failed, even if the second one succeeded, because
            // nothing sets parsedOK back to true. In that case parseLong throws on the date text
            // and the date already parsed is kept.
            if (!parsedOK && serverString != null) {
                Long utcTimestamp = null;
                try {
                    utcTimestamp = Long.parseLong(serverString.replace("/Date(", "").replace(")/", ""));
                    if (utcTimestamp < 0) {
                        date = null;
                    } else {
                        date = new Date(utcTimestamp);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return date;
    }

    /**
     * Writes the 'T' pattern in UTC with English names, so the text does not depend on the device
     * zone.
     */
    public static String dateToServerDateTransferFormat(Date dt) {
        SimpleDateFormat sdfUTC = new SimpleDateFormat(SERVER_TRANSFER_DATE_FORMAT2, Locale.ENGLISH);
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdfUTC.format(dt);
    }

    /**
     * Returns "" for zero and "1" + unit with no space for one. Any other count, negatives
     * included, gets the count, the unit, "s" and a trailing space, so (2, "min") gives "2mins ".
     */
    private static String pluralize(int qty, String unit) {
        String s = qty == 0 ? "" :
                qty == 1 ? Integer.toString(qty) + unit :
                        Integer.toString(qty) + unit + "s ";
        return s;
    }

    /**
     * For three, this yields "3 " + unit + "S " + fiveMinutesString; zero still gives "".
     */
    private static String pluralize(int qty, String unit, String fiveMinutesString) {
        String s = qty == 0 ? "" :
                qty == 1 ? Integer.toString(qty) + " " + unit + " " + fiveMinutesString :
                        Integer.toString(qty) + " " + unit + "S " + fiveMinutesString;
        return s;
    }

    /**
     * Reports the largest unit plus the next smaller remainder, truncating at each step; a month
     * counts as four weeks and a year as twelve of those months. For 90 minutes, hours = 1 and
     * minutes = 30, giving "1hr 30mins ". For 10 days, weeks = 1 and days = 3, giving "1wk 3days
     * ". A null date on either side gives "".
     */
    public static String getDifference(Date startDate, Date endDate) {

        String text = "";

        if (startDate == null || endDate == null) {
            return text;
        }

        long startTime = startDate.getTime();
        long endTime = endDate.getTime();

        long diffMilliSeconds = endTime - startTime;

        // Whole minutes, truncated. An end before the start makes the count negative, which lands
        // in the first branch and prints as, say, "-5mins ".
        int minutes = (int) (diffMilliSeconds / 1000 / 60);

        if (minutes < 60) {
            return pluralize(minutes, "min");
        } else {

            int hours = minutes / 60;


            if (hours < 24) {
                minutes = minutes % 60;
                return pluralize(hours, "hr") + " " + pluralize(minutes, "min");
            } else {

                int days = hours / 24;

                if (days < 7) {
                    hours = hours % 24;
                    return pluralize(days, "day") + " " + pluralize(hours, "hr");
                } else {
                    int weeks = days / 7;
                    if (weeks < 4) {
                        days = days % 7;
                        return pluralize(weeks, "wk") + " " + pluralize(days, "day");
                    } else {
                        // For example, 9 weeks gives months = 2 with a remainder of 1 week.
                        int months = weeks / 4;
                        if (months < 12) {
                            weeks = weeks % 4;
                            return pluralize(months, "month") + " " + pluralize(weeks, "wk");
                        } else {
                            int years = months / 12;
                            months = months % 12;
                            return pluralize(years, "yr") + " " + pluralize(months, "month");
                        }
                    }
                }
            }
        }

    }


    /**
     * Formats in the device's default zone with English names; a null date gives "" instead of
     * failing.
     */
    public static String dateToDisplayDateFormat(Date dt, String displayFormat) {
        String display = "";
        if (dt != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(displayFormat, Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getDefault());
            display = sdf.format(dt);
        }
        return display;
    }

    /**
     * Fixed to DISPLAY_FORMAT_DATE_TIME; unlike the two-argument form it has no null guard, so dt
     * must be set.
     */
    public static String dateToDisplayDateFormat(Date dt) {

        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_FORMAT_DATE_TIME, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(dt);
    }

    public static String dateToDisplayEventDateFormat(Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_DATE_FORMAT2, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(dt);
    }

    public static String dateToTimeOnly(Date dt) {
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_DATE_TIME_ONLY, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(dt);
    }

    /**
     * Parses with serverDateFormat and reformats with displayDateFormat, both in the device's
     * default zone, so the wall-clock fields carry over with no UTC shift. Empty input or a parse
     * failure returns "".
     */
    public static String serverToDisplay(String serverString, String serverDateFormat, String displayDateFormat) {

        String returnDate = "";

        if (!TextUtils.isEmpty(serverString)) {

            SimpleDateFormat sdfUTC = new SimpleDateFormat(serverDateFormat,  Locale.ENGLISH);
            Date date = null;

            try {
                date = sdfUTC.parse(serverString);
                SimpleDateFormat sdf = new SimpleDateFormat(displayDateFormat,  Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getDefault());
                returnDate = sdf.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return returnDate;
    }

    /**
     * A "/Date(millis)/" string is rewritten as "yyyy-MM-dd HH:mm:ss" in the device's local zone.
     * Any other non-empty string comes back unchanged, and null or empty input gives null. If the
     * wrapped number cannot be read, serverTimestampToDate yields null and the result is "".
     */
    public static String convertToServerSaveFormat(String timestampString) {
        String resultVal = null;
        if (!TextUtils.isEmpty(timestampString)) {
            if (timestampString.startsWith("/Date")) {
                resultVal = dateToDisplayDateFormat(serverTimestampToDate(timestampString), SERVER_TRANSFER_DATE_FORMAT);
            } else {
                resultVal = timestampString;
            }
        }
        return resultVal;
    }

    /**
     * Inclusive at both ends, so a testDate equal to startDate or endDate counts as inside.
     * testDate must be non-null.
     */
    public static boolean isWithinRange(Date startDate, Date endDate, Date testDate) {
        return (testDate.after(startDate) && testDate.before(endDate)) || (testDate.equals(startDate)) || testDate.equals(endDate);
    }

    public static Date[] getRangeToday(Date date) {
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(date);
        return getRangeToday(midnight);
    }

    public static boolean isToday(Date date) {
        return DateUtils.isToday(date.getTime());
    }

    /**
     * Moving the date one day forward turns yesterday into today, so DateUtils.isToday can do the
     * check.
     */
    public static boolean isYesterday(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return DateUtils.isToday(calendar.getTimeInMillis());
    }

    /**
     * The mirror case: moving tomorrow one day back turns it into today.
     */
    public static boolean isTomorrow(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return DateUtils.isToday(calendar.getTimeInMillis());
    }


    /**
     * Truncates the passed calendar to local midnight, then steps forward a day and back a second.
     * For 14:30 on any day this yields [00:00:00, 23:59:59] of that day, and the calendar is left
     * at the end value.
     */
    public static Date[] getRangeToday(Calendar midnight) {
        Date[] todayRange = new Date[2];

        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.clear(Calendar.MINUTE);
        midnight.clear(Calendar.SECOND);
        midnight.clear(Calendar.MILLISECOND);

        Date start = midnight.getTime();
        todayRange[0] = start;

        midnight.add(Calendar.DATE, 1);
        midnight.add(Calendar.SECOND, -1);
        Date end = midnight.getTime();
        todayRange[1] = end;
        return todayRange;
    }

    /**
     * Truncates to midnight and then adds one second, which leaves the calendar at 00:00:01 rather
     * than 00:00:00.
     */
    public static void setToStartOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.add(Calendar.SECOND, 1);
    }

    /**
     * Local midnight today, plus one day, minus one second: 23:59:59 today.
     */
    public static Calendar getTodayEnd() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.add(Calendar.DATE, 1);
        c.add(Calendar.SECOND, -1);
        return c;
    }

    /**
     * Same steps as getTodayEnd with a year added before the last second is removed, giving
     * 23:59:59 on today's month and day next year.
     */
    public static Calendar getYearEnd() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.add(Calendar.DATE, 1);
        c.add(Calendar.YEAR, 1);
        c.add(Calendar.SECOND, -1);
        return c;
    }


    /**
     * Starts at midnight on the day after the calendar's first day of the week, within the given
     * week, and ends one week later less one second. The passed calendar is changed and left at
     * the end value.
     */
    public static Date[] getRangeThisWeek(Calendar today) {
        Date[] weekRange = new Date[2];

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);

        int firstDayOfWeek = today.getFirstDayOfWeek();
        today.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 1); // ie, if Sunday is first day, then Monday is the second
        Date start = today.getTime();
        weekRange[0] = start;

        today.add(Calendar.WEEK_OF_YEAR, 1);
        today.add(Calendar.SECOND, -1);
        Date end = today.getTime();
        weekRange[1] = end;
        return weekRange;

    }

    /**
     * Same start day as getRangeThisWeek moved one week ahead, so the two ranges sit back to back.
     */
    public static Date[] getRangeUpcomingWeek(Calendar today) {
        Date[] weekRange = new Date[2];

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);

        int firstDayOfWeek = today.getFirstDayOfWeek();
        today.set(Calendar.DAY_OF_WEEK, firstDayOfWeek + 1); // ie, if Sunday is first day, then Monday is the second
        today.add(Calendar.WEEK_OF_YEAR, 1);
        Date start = today.getTime();
        weekRange[0] = start;

        today.add(Calendar.WEEK_OF_YEAR, 1);
        today.add(Calendar.SECOND, -1);
        Date end = today.getTime();
        weekRange[1] = end;
        return weekRange;
    }

    public static enum Period {
        Any,
        PastWeek, // ie, week before
        PastMonth, // ie month before
        PastYear // year before
    }

    /**
     * Returns {from, to} as UTC "yyyy-MM-dd HH:mm:ss" strings. "to" is the current instant and
     * "from" is local midnight one week, month or year earlier. Any gives two empty strings, and a
     * null period leaves both entries null.
     */
    public static String[] getPeriod(Period period) {
        String[] periodValues = new String[2]; // from, to

        Calendar today = Calendar.getInstance();

        if (period == Period.Any) {
            periodValues[0] = "";
            periodValues[1] = "";
        } else if (period == Period.PastWeek) {
            periodValues[1] = DateTimeUtils2.formatServerTransfer(today.getTimeInMillis());
            today.add(Calendar.WEEK_OF_YEAR, -1);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.clear(Calendar.MINUTE);
            today.clear(Calendar.SECOND);
            today.clear(Calendar.MILLISECOND);

            periodValues[0] = DateTimeUtils2.formatServerTransfer(today.getTimeInMillis());
        } else if (period == Period.PastMonth) {
            periodValues[1] = DateTimeUtils2.formatServerTransfer(today.getTimeInMillis());
            today.add(Calendar.MONTH, -1);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.clear(Calendar.MINUTE);
            today.clear(Calendar.SECOND);
            today.clear(Calendar.MILLISECOND);

            periodValues[0] = DateTimeUtils2.formatServerTransfer(today.getTimeInMillis());
        } else if (period == Period.PastYear) {
            periodValues[1] = DateTimeUtils2.formatServerTransfer(today.getTimeInMillis());
            today.add(Calendar.YEAR, -1);
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.clear(Calendar.MINUTE);
            today.clear(Calendar.SECOND);
            today.clear(Calendar.MILLISECOND);

            periodValues[0] = DateTimeUtils2.formatServerTransfer(today.getTimeInMillis());
        }
        return periodValues;

    }


}
